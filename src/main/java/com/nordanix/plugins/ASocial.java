/*
 * Static hub that forwards activity lifecycle callbacks, activity results and saved state to
 * FacebookGlu and PlayGameServicesGlu, and gates its own logging on a debug flag set by Init.
 */
package com.nordanix.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ASocial
{
	public final static int RC_SELECT_PLAYERS  = 10000;
	public final static int RC_CHOOSE_MATCH	   = 10001;
	public final static int RC_RESOLVE         = 9001;
	public final static int RC_UNUSED          = 9002;
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 0x7F99;
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 0xFACE;
	  
	
	public final static String SHAREDPREF_NAME = "asocial";
	private static final String VERSION = "3.0.4";

	public static boolean DEBUG = false;
	public static Bundle mSavedInstanceState = null;
	
	public static void Init(boolean debug)
	{
		// Debug logging turns on when requested or when a file named ".gludebug" exists at the
		// root of external storage.
		DEBUG = (debug || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists());
		Log("ASocial Version: " + VERSION);
	 
	}
	
	public static void SetBundleInstance( Bundle b)
	{
		mSavedInstanceState = b;
	}
	
	public static void Log(String message)
	{
		if (DEBUG)
		{
			Log.d("ASocial", message);
		}
	}
	
	public static void LogError(String message)
	{
		if (DEBUG)
		{
			Log.e("ASocial", message);
		}
	} 
	  
	 
	
	/**
	 * Only logs; onStop and onResume delegate to PlayGameServicesGlu instead.
	 */
	public static void onStart()
	{
		Log("ASocial.onStart()");
	}
	
	public static void onStop()
	{
		PlayGameServicesGlu.onStop();
	}
	
	public static void onResume()
	{
		PlayGameServicesGlu.onResume();
	}
	 
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{	 
		// Routes by request code alone, and any code not listed here is ignored.
		switch (requestCode)
		{
			case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
			case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
				FacebookGlu.onActivityResult(requestCode, resultCode, data);
				break;
				
			// RC_RESOLVE falls through and is handled like the other game-service codes.
			case RC_RESOLVE:
			
			case RC_UNUSED:
			case RC_SELECT_PLAYERS:
			case RC_CHOOSE_MATCH:
				PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
				break;
		}			 
	}

	public static void onSaveInstanceState(Bundle outState)
	{
		FacebookGlu.onSaveInstanceState(outState);		
	}

}
