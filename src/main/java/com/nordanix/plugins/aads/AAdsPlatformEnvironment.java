package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * The platform the ad plug-ins run in: it hands them the activity currently in front.
 */
public interface AAdsPlatformEnvironment {

	Activity getCurrentActivity();
}
