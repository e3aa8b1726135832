/*
 * Keeps process-wide static settings for a video-ads screen and starts that screen with them.
 * Calls must come in order: init stores the platform environment and callbacks, then initAdColony,
 * initFlurry and initInvite record which providers to offer, and launch starts VideoAdsActivity on
 * the UI thread with those settings as intent extras. AdColony setup is deferred to a task that
 * launch runs once before it builds the intent. destroy clears the state so init can run again,
 * and every other public method throws IllegalStateException until init has run.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads._amiscutils.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAds {

	
	private static final XLogger log = XLoggerFactory.getXLogger(VideoAds.class);
	
	
	private static boolean initialized;
	private static VideoAdsCallbacks callbacks;
	
	/**
	 * Non-null only between initAdColony and the first launch.
	 */
	private static Runnable adColonyInitializationTask;
	private static boolean adColonyInitialized;
	
	private static ArrayList<String> adColonyZones;
	
	
	private static boolean flurryInitialized;
	
	private static String flurryAdSpace;
	private static int flurryRewardAmount;
	
	
	private static boolean inviteEnabled;
	
	
	private static AAdsPlatformEnvironment platformEnvironment;
	
	
	/**
	 * A second call before destroy is logged and ignored, keeping the first environment and
	 * callbacks.
	 */
	public static void init(AAdsPlatformEnvironment platformEnvironment, VideoAdsCallbacks callbacks) {

		log.entry(platformEnvironment, callbacks);
		
		if(initialized) {
			log.warn("Already initialized - ignore");
		}
		else {
			
			VideoAds.platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
			VideoAds.callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
			
			adColonyZones = null;
			adColonyInitialized = false;

			flurryInitialized = false;
			
			initialized = true;
		}
	}
	
	
	/**
	 * Clears the flags, callbacks and provider settings so each init method can run again after a
	 * new init. A pending AdColony task is dropped without running.
	 */
	public static void destroy() {

		log.entry();
		
		if(!initialized) {
			log.debug("Not initialized - ignore");
		}
		else {
			
			// platformEnvironment is not reset here; a later init sets it again.
			initialized = false;
			inviteEnabled = false;
			
			callbacks = null;
			
			adColonyInitializationTask = null;
			adColonyInitialized = false;
			
			adColonyZones = null;
			
			
			flurryInitialized = false;
			
			flurryAdSpace = null;
			flurryRewardAmount = 0;
		}
	}

	/**
	 * Initializes adcolony with the given app id, version and zone ids.
	 * The initialization will be performed in the next launch
	 * @param appID The app id to use
	 * @param appVersion The app version to use
	 * @param zoneIDs The zone ids to use
	 */
	public static void initAdColony(String appID, final String appVersion, String[] zoneIDs) {
	
		log.entry(appID, appVersion, zoneIDs);
		
		assertInitialized();

		// A pending task counts as already initialized, so a second call throws whether or not
		// launch has run.
		if(adColonyInitializationTask != null || adColonyInitialized) {
			IllegalStateException ise = new IllegalStateException("AdColony already initialized");
			log.throwing(ise);
			throw ise;
		}
		
		Preconditions.checkNotNull(appID, "appID == null");
		Preconditions.checkNotNull(appVersion, "appVersion == null");
		Preconditions.checkNotNull(zoneIDs, "zones == null");
		
		adColonyZones = Lists.newArrayList(zoneIDs);
		
		// Puts the app id before the zone ids. For example, app "a" with zones {"z1","z2"} gives
		// {"a","z1","z2"}, which is passed to AdColony.configure.
		final String[] args = new String[zoneIDs.length + 1];
		args[0] = appID;		
		System.arraycopy(zoneIDs, 0, args, 1, zoneIDs.length);
		
		adColonyInitializationTask = new Runnable() {
			@Override
			public void run() {
				
				// Reads the current activity when the task runs inside launch, not when
				// initAdColony is called.
				AdColony.configure(platformEnvironment.getCurrentActivity(), appVersion, args);
				AdColony.pause();
				
				adColonyInitialized = true;
			}
		};
	}
	
	
	/**
	 * Only records the ad space and reward amount, which reach the activity through the launch
	 * intent. A second call throws until destroy resets the flag.
	 */
	public static void initFlurry(String adSpace, int rewardAmount) {

		log.entry(adSpace, rewardAmount);
		
		assertInitialized();
		
		
		if(flurryInitialized) {
			IllegalStateException ise = new IllegalStateException("Flurry already initialized");
			log.throwing(ise);
			throw ise;
		}
		
		Preconditions.checkNotNull(adSpace, "adSpace == null");
		Preconditions.checkArgument(rewardAmount >= 0, "rewardAmount < 0");
		
		flurryAdSpace = adSpace;
		flurryRewardAmount = rewardAmount;
		
		flurryInitialized = true;
	}

	
	
	public static void initInvite() {

		log.entry();
	
		assertInitialized();

		inviteEnabled = true;
	}
	
	
	
	public static void launch() {

		log.entry();
	
		assertInitialized();
		
		AndroidUtils.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(adColonyInitializationTask != null) {
					adColonyInitializationTask.run();
					// Cleared after it runs, so configure happens only on the first launch, and
					// adColonyInitialized then blocks scheduling it again.
					adColonyInitializationTask = null;
				}
				
				Activity activity = platformEnvironment.getCurrentActivity();
				
				Intent intent = new Intent(activity, VideoAdsActivity.class);

				// The pending task above has already run at this point, so even the first launch
				// reports AdColony as enabled.
				intent.putExtra("adcolony_enabled", adColonyInitialized);
				
				// The zone list is sent only when AdColony is enabled, so the activity reads zones
				// only alongside a true flag.
				if(adColonyInitialized && adColonyZones != null) {
				
					intent.putStringArrayListExtra("adcolony_zones", adColonyZones);
				}

				intent.putExtra("flurry_enabled", flurryInitialized);
				
				if(flurryInitialized) {
					intent.putExtra("flurry_ad_space", flurryAdSpace);
					intent.putExtra("flurry_reward_amount", flurryRewardAmount);
				}
				
				intent.putExtra("invite_enabled", inviteEnabled);
				
				activity.startActivity(intent);
			}
		});
	}

	
	/**
	 * @return the callbacks
	 */
	static VideoAdsCallbacks getCallbacks() {
		// Package-private and not guarded, so it returns null before init and after destroy.
		return callbacks;
	}
	
	 
	private static void assertInitialized() {
		
		if(!initialized) {
			
			 IllegalStateException ise = new IllegalStateException(String.format("%s is not initialized", VideoAds.class.getSimpleName()));
			 log.throwing(ise);
			 throw ise;
		}
	
	}
}
