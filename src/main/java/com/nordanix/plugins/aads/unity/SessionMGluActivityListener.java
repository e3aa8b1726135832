/*
 * Forwards each Android lifecycle callback it receives (pause, resume, start, stop) unchanged to
 * the one SessionM instance given at construction. The listener keeps no other state, and the
 * calls reach SessionM in whatever order the caller delivers them.
 */
package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.AUnityInstaller.AndroidActivityListener;
import com.nordanix.plugins.aads.sessionm.SessionM;
import com.google.common.base.Preconditions;

public class SessionMGluActivityListener extends AndroidActivityListener {

	
	private SessionM sessionm;
	
	public SessionMGluActivityListener(SessionM sessionm) {
		super();
		
		// A null instance fails here with NullPointerException, so the four forwarding methods can
		// use the field without a check.
		Preconditions.checkNotNull(sessionm, "sessionm == null");
		
		this.sessionm = sessionm;
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.AUnityInstaller.AndroidActivityListener#onPause(android.app.Activity)
	 */
	@Override
	public void onPause(Activity activity) {
		// Passes the same activity object on, so SessionM sees exactly the activity whose
		// lifecycle changed.
		sessionm.onPause(activity);
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.AUnityInstaller.AndroidActivityListener#onResume(android.app.Activity)
	 */
	@Override
	public void onResume(Activity activity) {
		sessionm.onResume(activity);
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.AUnityInstaller.AndroidActivityListener#onStart(android.app.Activity)
	 */
	@Override
	public void onStart(Activity activity) {
		sessionm.onStart(activity);
	}

	/* (non-Javadoc)
	 * @see com.nordanix.plugins.AUnityInstaller.AndroidActivityListener#onStop(android.app.Activity)
	 */
	@Override
	public void onStop(Activity activity) {
		sessionm.onStop(activity);
	}

	
}
