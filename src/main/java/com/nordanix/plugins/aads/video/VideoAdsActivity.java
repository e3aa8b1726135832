/*
 * Shows a screen with up to three buttons (watch a rewarded video, open an offer wall, invite and
 * share) and reports what the user does through the callbacks obtained from VideoAds. onCreate
 * reads intent extras that enable AdColony and Flurry, builds the buttons, registers network
 * listeners, then calls prepareNextAd. prepareNextAd picks the first usable ad source and stores a
 * Runnable in watchVideoAction, which the watch button runs. A finished AdColony video, a closed
 * Flurry ad or a Flurry failure each lead back to prepareNextAd, and when no source is left
 * onNoMoreVideos hides the watch button. After each handled press, buttonsTimer blocks further
 * presses until it stops or onResume cancels it.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads._amiscutils.KitchenTimer;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAdsActivity extends Activity
{
	/**
	 * Filled by highlightStart with the highlight colour as hex, so the tag is valid input for
	 * Html.fromHtml.
	 */
	private static final String HIGHLIGHT_START = "<font color=#%x>";
	private static final String HIGHLIGHT_END = "</font>";
	public static final String ARGUMENT_ADCOLONY_ENABLED = "adcolony_enabled";
	public static final String ARGUMENT_ADCOLONY_ZONES = "adcolony_zones";
	public static final String ARGUMENT_FLURRY_ENABLED = "flurry_enabled";
	public static final String ARGUMENT_FLURRY_AD_SPACE = "flurry_ad_space";
	public static final String ARGUMENT_FLURRY_REWARD_AMOUNT = "flurry_reward_amount";
	public static final String ARGUMENT_INVITE_ENABLED = "invite_enabled";
	/**
	 * Passed to buttonsTimer.start after each handled press, while isRunning makes onButtonPressed
	 * ignore further touches.
	 */
	private static final long BUTTONS_TIMEOUT = 3000;
	
	/**
	 * Static so a later instance can remove a listener that an earlier instance left registered
	 * with AdColony.
	 */
	private static AdColonyV4VCListener staticAdColonyListener;
	
	private final XLogger log = XLoggerFactory.getXLogger(getClass());

	private VideoAdsCallbacks callbacks;
	private KitchenTimer buttonsTimer;
	
	// UI
	private int offerWallButtonID;
	private int watchVideoButtonID;
	private int inviteAndShareButtonID;
	private Button watchVideoButton;
	
	// AdColony
	private boolean adColonyEnabled;
	private AdColonyV4VCListener adColonyAwardListener;
	private AdColonyVideoListener adColonyVideoFinishedListener;
	/**
	 * Stays null when the extra is missing, which makes prepareNextAdColonyAd fall back to the
	 * default zone.
	 */
	private List<String> adColonyZones;
	private static final String ADCOLONY_NETWORK_NAME = "adcolony";
	
	// Flurry
	private boolean flurryEnabled;
	private String flurryAdSpace;
	private ViewGroup flurryViewGroup;
	private int flurryRewardAmount;
	private static final String FLURRY_NETWORK_NAME = "flurry";
	
	// Invite
	private boolean inviteEnabled;
	
	// Common
	private Runnable watchVideoAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(getResourceID("activity_video_ads", "layout"));
		buttonsTimer = new KitchenTimer();

		Intent intent = getIntent();
		
		adColonyEnabled = intent.getBooleanExtra(ARGUMENT_ADCOLONY_ENABLED, false);
		if(adColonyEnabled)
		{
			List<String> zones = intent.getStringArrayListExtra(ARGUMENT_ADCOLONY_ZONES);
			// Copied into a new list so the zone order used later does not depend on the intent's
			// list object.
			if(zones != null) adColonyZones = new ArrayList<String>(zones);
		}
		
		flurryEnabled = intent.getBooleanExtra(ARGUMENT_FLURRY_ENABLED, false);
		if(flurryEnabled)
		{
			flurryAdSpace = intent.getStringExtra(ARGUMENT_FLURRY_AD_SPACE);
			if(flurryAdSpace == null)
			{
				log.error("Flurry ad space is not set");
				finish();
				return;
			}
			
			// The default of -1 makes a missing extra fail the check below, while 0 is accepted.
			flurryRewardAmount = intent.getIntExtra(ARGUMENT_FLURRY_REWARD_AMOUNT, -1);
			if(flurryRewardAmount < 0)
			{
				log.error("Invalid reward amount {}", flurryRewardAmount);
				finish();
				return;
			}
			
			// Not added to the content view here; it is only passed to FlurryAds.fetchAd and
			// displayAd as the ad container.
			flurryViewGroup = new FrameLayout(this);
		}
		
		inviteEnabled = intent.getBooleanExtra(ARGUMENT_INVITE_ENABLED, false);
		
		// Must be set before prepareNextAd, because onNoMoreVideos and the watch actions call into
		// callbacks.
		callbacks = VideoAds.getCallbacks();
		
		initUI();
		
		if(adColonyEnabled) initAdColony();
		if(flurryEnabled) initFlurry();

		// Needs watchVideoButton from initUI and the listeners from initAdColony, hence it runs
		// last.
		prepareNextAd();
	}
	
	@Override
	public void onDestroy()
	{
		log.entry();
		super.onDestroy();
		
		if(adColonyEnabled) 
		{
			AdColony.removeV4VCListener(adColonyAwardListener);
			adColonyAwardListener = null;
			// Clearing the static reference stops the next instance from warning about and
			// removing this listener again.
			staticAdColonyListener = null;
		}
		
		if(flurryEnabled)
		{
			FlurryAds.setAdListener(null);
		}

		buttonsTimer.destroy();
		// callbacks stay unset when onCreate finishes early on invalid arguments
		if(callbacks != null)
		{
			callbacks.onCloseVideoAds();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(adColonyEnabled) AdColony.resume(this);

		// Returning from a video calls onResume, so the buttons accept presses again at once
		// instead of waiting for the timeout.
		buttonsTimer.cancel();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(adColonyEnabled) AdColony.pause();
	}
	
	public void onButtonPressed(View v)
	{
		log.entry(v);
		
		// Only one handled press per timer run; presses while it runs are dropped.
		if(buttonsTimer.isRunning()) // Ignore rapid touches
		{
			log.debug("Ignore button");
		}
		else
		{
			final int id = v.getId();
			if(id == offerWallButtonID)
			{
				// launchOfferWall already finishes the activity, so the timer here only matters
				// until the activity is gone.
				launchOfferWall();
				buttonsTimer.start(BUTTONS_TIMEOUT);
				finish();
			}
			else if(id == watchVideoButtonID)
			{
				onWatchVideoButton(v);
				buttonsTimer.start(BUTTONS_TIMEOUT);
			}
			else if(id == inviteAndShareButtonID)
			{
				launchInvite();
				buttonsTimer.start(BUTTONS_TIMEOUT);
			}
		}
	}
	
	private void initUI()
	{
		offerWallButtonID = getResourceID("video_ads_button_tapjoy_offerwall", "id");
		watchVideoButtonID = getResourceID("video_ads_button_watch_video", "id");
		
		// The string resource gets the opening and closing highlight tags as its first two format
		// arguments.
		final String offerWallText = String.format(getResourceString("video_ads_tapjoy_offer_wall"),
				highlightStart(), HIGHLIGHT_END);
		Button b = (Button) findViewById(offerWallButtonID);
		b.setText(prepareButtonText(offerWallText));
		
		watchVideoButton = (Button) findViewById(watchVideoButtonID);
		// With neither network enabled there is nothing to watch, so the button is removed from
		// the layout.
		if(!adColonyEnabled && !flurryEnabled)
		{
			watchVideoButton.setVisibility(View.GONE);
		}
		
		inviteAndShareButtonID = getResourceID("video_ads_button_invite_and_earn", "id");
		final Button inviteButton = (Button) findViewById(inviteAndShareButtonID);
		if(inviteEnabled)
		{
			inviteButton.setText(prepareButtonText(String.format(getResourceString("video_ads_invite_share"),
					highlightStart(), HIGHLIGHT_END)));
		}
		else
		{
			inviteButton.setVisibility(View.GONE);
		}
	}

	private void onWatchVideoButton(View v)
	{
		// watchVideoAction is null when prepareNextAd found no ad, so a press then takes the
		// no-more-videos path.
		if(watchVideoAction != null) watchVideoAction.run();
		else onNoMoreVideos();
	}

	private void initAdColony()
	{
		adColonyVideoFinishedListener = new AdColonyVideoListener()
		{
			@Override
			public void onAdColonyVideoStarted()
			{
			}
			@Override
			public void onAdColonyVideoFinished()
			{
				// Play counts change after a video, so a zone may no longer qualify and another
				// zone or network is chosen.
				prepareNextAd();
			}
		};
		
		// Non-null only if an earlier instance did not reach onDestroy's cleanup.
		if(staticAdColonyListener != null)
		{
			log.warn("Haven't unsubscribed from AdColony");
			AdColony.removeV4VCListener(staticAdColonyListener);
			staticAdColonyListener = null;
		}
		
		final AdColonyV4VCListener acListener = new AdColonyV4VCListener()
		{
			@Override
			public void onV4VCResult(boolean success, String name, int amount)
			{
				// Failed rewards are ignored; the amount comes from AdColony rather than from the
				// intent.
				if(success)
				{
					awardCurrency(ADCOLONY_NETWORK_NAME, getResourceString("video_ads_currency_name"), amount);
				}
			}
		};
		AdColony.addV4VCListener(acListener);
		adColonyAwardListener = acListener;
		staticAdColonyListener = acListener;
	}
	
	private void initFlurry()
	{
	}
	
	private void prepareNextAd()
	{
		log.entry();
		
		// Cleared first so an action for an ad that is no longer valid cannot run if no new ad is
		// found.
		watchVideoAction = null;
		
		// AdColony is tried before Flurry; Flurry is only used when no AdColony zone qualifies.
		if(adColonyEnabled && prepareNextAdColonyAd()) return;
		if(flurryEnabled && prepareNextFlurryAd()) return;
		
		onNoMoreVideos();
	}
	
	private boolean prepareNextAdColonyAd()
	{
		boolean result = false;
		log.entry();

		AdColonyVideoAd newAd = null;
		String adZone = null;
		
		// Zones are checked in list order and the first one accepted by canWatchVideoAd wins, e.g.
		// with zones A and B where A is at its play cap, B is used.
		if(adColonyZones != null)
		{
			for(String zone : adColonyZones)
			{
				log.debug("Check AdColony zone {}", zone);
				AdColonyVideoAd ad = new AdColonyVideoAd(zone);
				if(canWatchVideoAd(ad))
				{
					newAd = ad;
					adZone = zone;
					log.debug("Use AdColony zone {}", zone);
					break;
				}
			}
		}
		else
		{
			log.debug("Check default AdColony zone");
			AdColonyVideoAd ad = new AdColonyVideoAd();
			if(canWatchVideoAd(ad)) 
			{
				newAd = ad;
				log.debug("Use default AdColony zone");
			}
		}
		
		if(newAd != null)
		{
			final AdColonyVideoAd finalAd = newAd;
			final String finalAdZone = adZone;
			final int amount = newAd.getV4VCAmount();
			final String message = String.format(getResourceString("video_ads_watch_video_ad_for_award"),
					highlightStart(), HIGHLIGHT_END, amount);
			watchVideoButton.setText(prepareButtonText(message));
			watchVideoAction = new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again at press time: if the reward is no longer available, the video
					// is shown without a reward.
					if(finalAd.getV4VCAvailable())
					{
						callbacks.onStartedWatchingVideo(ADCOLONY_NETWORK_NAME, finalAdZone);
						finalAd.showV4VC(adColonyVideoFinishedListener); 
					}
					else
					{
						callbacks.onStartedWatchingVideo(ADCOLONY_NETWORK_NAME, finalAdZone);
						finalAd.show(adColonyVideoFinishedListener);
					}
				}
			};
			result = true;
		}
		return result;
	}
	
	private boolean prepareNextFlurryAd()
	{
		log.entry();
		
		// Flurry gives no amount per ad, so the amount from the intent is shown on the button.
		final int amount = flurryRewardAmount;
		final String message = String.format(getResourceString("video_ads_watch_video_ad_for_award"),
				highlightStart(), HIGHLIGHT_END, amount);
		watchVideoButton.setText(prepareButtonText(message));
		
		// The handler is both the listener and the button action, so the fetch starts now and
		// display waits until both the fetch has succeeded and the button has been pressed, in
		// either order.
		FlurryAdHandler handler = new FlurryAdHandler();
		FlurryAds.setAdListener(handler);
		FlurryAds.fetchAd(this, flurryAdSpace, flurryViewGroup, FlurryAdSize.FULLSCREEN);
		watchVideoAction = handler;
		// Always true because a Flurry failure arrives later through the listener, which disables
		// Flurry and runs prepareNextAd again.
		return true;
	}

	private boolean canWatchVideoAd(AdColonyVideoAd ad)
	{
		final int caps = ad.getV4VCPlayCap();
		final int count = ad.getV4VCPlays();
		final boolean awardAvailable = ad.getV4VCAvailable();
		// The reward must be available and plays below the cap, e.g. cap 3 with 3 plays gives
		// false.
		return awardAvailable && (count < caps);
	}

	private void onNoMoreVideos()
	{
		callbacks.onNoMoreVideoAds();
		
		watchVideoButton.setVisibility(View.GONE);
		// With invites disabled the offer wall is launched and the activity finishes; otherwise
		// the screen stays open with the remaining buttons.
		if(!inviteEnabled)
		{
			launchOfferWall();
		}
	}
	
	private void launchOfferWall()
	{
		callbacks.onLaunchingOfferWall();
		finish();
	}

	private void launchInvite()
	{
		callbacks.onLaunchingInvite();
		finish();
	}
	
	private void awardCurrency(String from, String currency, int amount)
	{
		String format = getResourceString("video_ads_award_received");
		String message = String.format(format, amount);
		log.info(message);
		// Negative amounts are only logged; no toast is shown and nothing is passed to
		// onAwardCurrency.
		if(amount >= 0)
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			callbacks.onAwardCurrency(from, currency, amount);
		}
	}
	
	private void disableFlurry()
	{
		log.entry();
		
		// Only the flag changes, so the next prepareNextAd skips Flurry and may fall through to
		// onNoMoreVideos.
		flurryEnabled = false;
	}

	private static Spanned prepareButtonText(String text)
	{
		Spanned html = Html.fromHtml(text);
		// The upper-cased plain text receives the HTML spans at the same offsets, so the highlight
		// colour survives the case change.
		SpannableString ret = new SpannableString(html.toString().toUpperCase(Locale.getDefault()));
		TextUtils.copySpansFrom(html, 0, html.length(), null, ret, 0);
		return ret;
	}
	
	private int getResourceID(String name, String type)
	{
		// Resources are looked up by name in the running package, so the layout, ids and strings
		// come from whatever package hosts this activity.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private String getResourceString(String id)
	{
		Resources resources = getResources();
		return resources.getString(getResourceID(id, "string"));
	}
	
	private String highlightStart()
	{
		final int id = getResourceID("video_ads_font_highlighted", "color");
		final int color = getResources().getColor(id);
		// For example, a colour of 0xFFFF8800 gives the tag with ff8800.
		return String.format(HIGHLIGHT_START, 0xffffff & color); // Getting rid of MSByte
	}
	
	private class FlurryAdHandler implements FlurryAdListener, Runnable
	{
		private final XLogger log = XLoggerFactory.getXLogger(getClass());
		
		/**
		 * Set once an ad arrives; failed blocks display after an error; toShow is set by a button
		 * press.
		 */
		private boolean fetched;
		private boolean failed;
		private boolean toShow;
		private String adSpace;
		
		public void onAdClicked(String adSpace)
		{
		}

		public void onAdClosed(String adSpace)
		{
			prepareNextAd();
		}

		public void onAdOpened(String adSpace)
		{
		}

		public void onApplicationExit(String adSpace)
		{
		}

		public void onRenderFailed(String adSpace)
		{
			log.error("onRenderFailed({})", adSpace);
			onFailed(adSpace);
		}

		public void onVideoCompleted(String adSpace)
		{
			// Rewards use the configured amount, as Flurry reports none.
			awardCurrency(FLURRY_NETWORK_NAME, getResourceString("video_ads_currency_name"), flurryRewardAmount);
		}

		public boolean shouldDisplayAd(String adSpace, FlurryAdType type)
		{
			return false;
		}

		public void spaceDidFailToReceiveAd(String adSpace)
		{
			log.error("spaceDidFailToReceiveAd({})", adSpace);
			onFailed(adSpace);
		}
		
		public void spaceDidReceiveAd(String adSpace)
		{
			fetched = true;
			this.adSpace = adSpace;
			
			tryLaunchVideo(adSpace);
		}

		public void run()
		{
			toShow = true;
			// If the ad has not arrived yet, adSpace is still null, but fetched is false, so
			// nothing is shown until spaceDidReceiveAd calls this again.
			tryLaunchVideo(adSpace);
		}
		
		private void onFailed(String adSpace)
		{
			failed = true;
			callbacks.onVideoAdFailed(FLURRY_NETWORK_NAME, adSpace);
			disableFlurry();
			prepareNextAd();
		}
		
		private void prepareNextAd()
		{
			// Detaches this handler before choosing the next ad, so a stale handler gets no
			// further events once prepareNextFlurryAd registers a new one.
			FlurryAds.setAdListener(null);
			VideoAdsActivity.this.prepareNextAd();
		}
		
		private void tryLaunchVideo(String adSpace)
		{
			// Display needs a successful fetch and a button press, and must not follow a failure.
			if(!failed && fetched && toShow)
			{
				VideoAdsActivity.this.callbacks.onStartedWatchingVideo(FLURRY_NETWORK_NAME, adSpace);
				FlurryAds.displayAd(VideoAdsActivity.this, adSpace, flurryViewGroup);
			}
		}
	}
}
