package com.nordanix.android.glucn.WebRequest;

/**
 * Hands the goods of a redeemed code to the game.
 */
public interface GameSenderInterface {
	void sendGoods(String[] productWares);
}
