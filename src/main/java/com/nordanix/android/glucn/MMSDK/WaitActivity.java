/*
 * Holds an indeterminate progress dialog while an MMSDK order is in progress, and close()
 * dismisses the dialog and finishes the activity. The static instance points at the activity that
 * is showing, so close acts only between onCreate and the first close.
 */
package com.nordanix.android.glucn.MMSDK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WaitActivity extends Activity {
	public static WaitActivity instance = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Dismisses the dialog but leaves the activity open, unlike close().
	 */
	public static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (instance != null)
			{
				instance.getProgressDialog().dismiss();
			}
		}
	};
	
	public void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		instance = this;
		showProgressDialog();
	}
	
	private void showProgressDialog() {
        // The dialog is created once per activity and shown only if it is not already showing.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("请稍候.....");
        }
        if (!mProgressDialog.isShowing()) {
        	mProgressDialog.show();
        }
    }
	
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
	
	public static void close()
	{
		if (instance != null)
		{
			instance.getProgressDialog().dismiss();
			instance.finish();

			// Cleared so that repeated close calls do nothing.
			instance = null;
		}
	}
}
