package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

/**
 * The Unity player as the ad plug-ins' platform: its current activity is the one in front.
 */
public class UnityPlatformEnvironment implements AAdsPlatformEnvironment {

	@Override
	public Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
}
