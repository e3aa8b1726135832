package com.nordanix.plugins.aads.video;

/**
 * Events of the earn-currency screen, VideoAdsActivity. source is "adcolony" or "flurry".
 */
public interface VideoAdsCallbacks {

	void onAwardCurrency(String source, String currency, int amount);

	void onCloseVideoAds();

	void onStartedWatchingVideo(String source, String zoneId);

	void onVideoAdFailed(String source, String zoneId);

	void onNoMoreVideoAds();

	void onLaunchingOfferWall();

	void onLaunchingInvite();
}
