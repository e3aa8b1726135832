// Stand-in for the Amazon store's in-app purchasing SDK (a billing service that is not rebuilt
// here): the members the app calls.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
