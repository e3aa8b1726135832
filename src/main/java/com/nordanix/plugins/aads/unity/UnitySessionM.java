/*
 * Exposes a SessionM instance to Unity. The constructor creates the instance through the factory
 * with a Unity platform environment and a callback object, then wraps it in an activity listener
 * that the host gets from getListener to forward lifecycle events. Query and action methods
 * forward to the instance and turn achievement and user info into flat arrays. SessionM callbacks
 * go back to Unity as messages on the given class name, each one escaped, '|'-separated string
 * that starts with the instance id. After destroy the field is null, so the forwarding methods
 * then throw NullPointerException.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.AUnityInstaller.AndroidActivityListener;
import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionM;
import com.nordanix.plugins.aads.sessionm.SessionMCallbacks;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.unity3d.player.UnityPlayer;

public class UnitySessionM {

	
	
	private SessionM sessionm;
	private AndroidActivityListener listener;
	
	
	public UnitySessionM(String appId, String callbackClassName, String instanceID) {
		
		AAdsPlatformEnvironment env = new UnityPlatformEnvironment();
		SessionMCallbacks callbacks = new SessionMCallbacksImpl(callbackClassName, instanceID);
		sessionm = AAdsFactory.newSessionM(env, callbacks, appId);
		
		// The listener keeps this instance reference itself, so it still forwards lifecycle events
		// to the instance after destroy clears the field.
		listener = new SessionMGluActivityListener(sessionm);
	}
	
	
	private class SessionMCallbacksImpl implements SessionMCallbacks {

		private final String className;
		private final String instanceID;
				
		
		
		public SessionMCallbacksImpl(String className, String instanceID) {
			super();
			this.className = className;
			this.instanceID = instanceID;
		}


		/* (non-Javadoc)
		 * @see com.nordanix.plugins.aads.sessionm.SessionMCallbacks#onActivityStatusChanged(int)
		 */
		@Override
		public void onActivityStatusChanged(int statusCode) {

			unitySendMessage("HandleActivityStatusChanged", Integer.toString(statusCode));
		}

		/* (non-Javadoc)
		 * @see com.nordanix.plugins.aads.sessionm.SessionMCallbacks#onUnclaimedAchievementReceived(com.nordanix.plugins.aads.sessionm.AchievementInfo)
		 */
		@Override
		public void onUnclaimedAchievementReceived(AchievementInfo achievementInfo) {

			unitySendMessage("HandleUnclaimedAchievementReceived", convertToArray(achievementInfo));
		}

		
		/* (non-Javadoc)
		 * @see com.nordanix.plugins.aads.sessionm.SessionMCallbacks#onSessionStatusChanged(int)
		 */
		@Override
		public void onSessionStatusChanged(int statusCode) {

			unitySendMessage("HandleSessionStatusChanged", Integer.toString(statusCode));

		}


		/* (non-Javadoc)
		 * @see com.nordanix.plugins.aads.sessionm.SessionMCallbacks#onSessionFailed(int)
		 */
		@Override
		public void onSessionFailed(int errorCode) {

			unitySendMessage("HandleSessionFailed", Integer.toString(errorCode));

		}
	

		/**
		 * Every callback goes through here, so each Unity message carries exactly one argument
		 * string.
		 */
		private void unitySendMessage(String methodName, String... args) {
			
			String argStr = packArguments(args);
			
			UnityPlayer.UnitySendMessage(className, methodName, argStr);
		}
		
		/**
		 * Puts the escaped instance id first and each escaped argument after a '|'. For example,
		 * instance "p1" with argument "3" gives "p1|3". With no arguments, as for a null
		 * achievement, only the id is sent.
		 */
		private String packArguments(String[] args) {
			
			String ret = escapeString(instanceID);
			
			for(String arg : args) {
			
				ret += "|";
				ret += escapeString(arg);
			}
			
			return ret;
		}
		
		
		/**
		 * Backslashes are doubled before '|' is escaped, because the other order would double the
		 * backslash just added. For example, a|b becomes a\|b, and an unescaped '|' then appears
		 * only as a separator.
		 */
		private String escapeString(String str) {

			str = str.replace("\\", "\\\\");
			str = str.replace("|", "\\|");
			
			return str;
		}
	}
	

	/**
	 * Order is action, message, name, custom flag as 1 or 0, and point value. Null info gives an
	 * empty array rather than null.
	 */
	private static String[] convertToArray(AchievementInfo achievementInfo) {

		String[] ret = null;
		
		if(achievementInfo == null) {
			ret = new String[]{};
		}
		else {
			
			ret = new String[] {
				achievementInfo.getAction(),
				achievementInfo.getMessage(),
				achievementInfo.getName(),
				Integer.toString(achievementInfo.isCustom() ? 1 : 0),
				Integer.toString(achievementInfo.getMPointValue()),
			};
		}
		
		return ret;
	}
	
	
	
	/**
	 * Calling it again does nothing, because the field is cleared after the first call.
	 */
	public void destroy() {

		if(sessionm != null) {

			sessionm.destroy();
			sessionm = null;
		}
	}
	
	
	
	
	public AndroidActivityListener getListener() {

		return listener;
	}

	
	
	public boolean isAutoPresentModeEnabled() {
		
		return sessionm.isAutoPresentModeEnabled();
	}
	

    public void setAutoPresentModeEnabled(boolean enabled) {
		
    	sessionm.setAutoPresentModeEnabled(enabled);
	}

    
    public void launchPortal() {
    	
    	sessionm.launchPortal();
    }
    
    public void logAction(String actionName) {
    	
    	sessionm.logAction(actionName);
    }

    public void showAchievement() {
    	
    	sessionm.showAchievement();
    }
    
	
	/**
	 * Uses the same conversion as the callback, so Unity reads both in one layout.
	 */
	public String[] getLastUnclaimedAchievement() {

		AchievementInfo achievementInfo = sessionm.getLastUnclaimedAchievement();
		
		String[] ret = convertToArray(achievementInfo);
		
		return ret;
	}

	
    public int getSessionStatus() {
	
		return sessionm.getSessionStatus();
	}

    
    /**
     * Order is point balance, unclaimed achievement count, unclaimed achievement value, and
     * opted-out as 1 or 0. A null UserInfo gives a zero-length array.
     */
    public int[] getUserInfo() {
    	
    	UserInfo userInfo = sessionm.getUserInfo();
    	int[] ret = null;
    	
    	if(userInfo == null) {
    		
    		ret = new int[] {};
    	}
    	else {
    
    		ret = new int[] {
   				
    				userInfo.getPointBalance(),
    				userInfo.getUnclaimedAchievementCount(),
    				userInfo.getUnclaimedAchievementValue(),
    				userInfo.isOptedOut() ? 1 : 0,
    		};
    	}
    	
    	return ret;
    }
   
}
