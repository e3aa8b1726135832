/*
 * Callback through which PlayHaven asks the host to buy a product id.
 */
package com.nordanix.plugins.aads.playhaven;

public interface PlayHavenCallbacks {
    void onPlayHavenShouldMakePurchase(String productId);
}
