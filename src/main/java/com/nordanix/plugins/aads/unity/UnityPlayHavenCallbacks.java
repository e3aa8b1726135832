/*
 * Sends a PlayHaven purchase request to Unity. The product id is passed unchanged as the argument
 * to method onPlayHavenShouldMakePurchase on the game object named at construction, and that name
 * must not be null.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.playhaven.PlayHavenCallbacks;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

public class UnityPlayHavenCallbacks implements PlayHavenCallbacks {

	private String gameObject;
	
	public UnityPlayHavenCallbacks(String gameObject) {
		super();
		
		Preconditions.checkNotNull(gameObject, "gameObject == null");
		
		this.gameObject = gameObject;
	}

	@Override
	public void onPlayHavenShouldMakePurchase(String productID) {
		
		UnityPlayer.UnitySendMessage(gameObject, "onPlayHavenShouldMakePurchase", productID);
	}

	
}
