/*
 * Turns video-ad events into Unity messages on one game object fixed at construction. Each event
 * has its own method name, and its arguments are packed into one '|'-separated string, or an empty
 * string for events that carry none. A null source or a negative reward amount throws a Guava
 * precondition exception before anything is sent. A null currency or zone id becomes an empty
 * field, so the field count stays fixed.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.video.VideoAdsCallbacks;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityVideoAdsCallbacks implements VideoAdsCallbacks {

	private final XLogger _log = XLoggerFactory.getXLogger(getClass());
	
	
	private final String _gameObject;
	
	public UnityVideoAdsCallbacks(String gameObject) {
		super();
		// checkNotNull returns its argument, so the check and the assignment happen in one step.
		_gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
	}

	
	/**
	 * Holds the single call into UnityPlayer, so every event is sent through this one place.
	 */
	private static void unitySendMessage(String gameObject, String methodName, String message) {
		
		UnityPlayer.UnitySendMessage(gameObject, methodName, message);
	}
	
	
	/* (non-Javadoc)
	 * @see com.nordanix.plugins.aads.video.VideoAdsCallbacks#onAwardCurrency(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void onAwardCurrency(String source, String currency, int amount) {

		_log.entry(source, currency, amount);
		
		Preconditions.checkNotNull(source, "from == null");
		// A negative amount throws IllegalArgumentException, and zero passes.
		Preconditions.checkArgument(amount >= 0, "amount < 0");
		
		// Source "src", currency null and amount 25 give "src||25".
		String message = String.format("%s|%s|%d", source, Strings.nullToEmpty(currency), amount);
		
		unitySendMessage(_gameObject, "OnVideoAdsReward", message);
	}
	
	
	/* (non-Javadoc)
	 * @see com.nordanix.plugins.aads.video.VideoAdsCallbacks#onCloseVideoAds()
	 */
	@Override
	public void onCloseVideoAds() {

		_log.entry();
		
		unitySendMessage(_gameObject, "OnVideoAdsClosed", "");
	}
	
	
	/* (non-Javadoc)
	 * @see com.nordanix.plugins.aads.video.VideoAdsCallbacks#onStartedWatchingVideo(java.lang.String, java.lang.String)
	 */
	@Override
	public void onStartedWatchingVideo(String source, String zoneId) {

		_log.entry(source, zoneId);
		
		Preconditions.checkNotNull(source, "from == null");
		
		// Two fields, source then zone id: "src|z1", or "src|" when zoneId is null.
		String message = String.format("%s|%s", source, Strings.nullToEmpty(zoneId));
		
		unitySendMessage(_gameObject, "OnVideoAdsStartedWatching", message);
	}
	
	
	/* (non-Javadoc)
	 * @see com.nordanix.plugins.aads.video.VideoAdsCallbacks#onVideoAdFailed(java.lang.String, java.lang.String)
	 */
	@Override
	public void onVideoAdFailed(String source, String zoneId) {

		// Unlike onStartedWatchingVideo, the entry log records no arguments here.
		_log.entry();
		
		Preconditions.checkNotNull(source, "from == null");
		
		String message = String.format("%s|%s", source, Strings.nullToEmpty(zoneId));
		
		unitySendMessage(_gameObject, "OnVideoAdsFailed", message);
	}
	
	
	/* (non-Javadoc)
	 * @see com.nordanix.plugins.aads.video.VideoAdsCallbacks#onNoMoreVideoAds()
	 */
	@Override
	public void onNoMoreVideoAds() {

		_log.entry();
		
		unitySendMessage(_gameObject, "OnVideoAdsNoMore", "");
	}
	
	@Override
	public void onLaunchingOfferWall() {

		_log.entry();
		
		unitySendMessage(_gameObject, "OnVideoAdsLaunchingOfferWall", "");
	}
	
	@Override
	public void onLaunchingInvite() {

		_log.entry();
		
		unitySendMessage(_gameObject, "OnVideoAdsLaunchingInvite", "");
	}
	
}
