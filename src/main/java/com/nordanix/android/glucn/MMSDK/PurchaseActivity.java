/*
 * Shows the confirm or cancel dialog for an MMSDK purchase and turns the SDK's billing result into
 * a closing message. onCreate builds its text from GlucnIAP_MMSDK.GetMsg, so the pending index
 * must be set before this activity starts. The buy button opens WaitActivity to show a spinner and
 * places the order. The static handler then receives BILL_FINISH_SUCCESS or BILL_FINISH_FAILED
 * with the text in msg.obj, closes WaitActivity, updates GlucnIAP_MMSDK and shows the text.
 */
package com.nordanix.android.glucn.MMSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordanix.android.glucnIAP.GlucnIAP;

public class PurchaseActivity extends Activity {
	public static PurchaseActivity instance = null; 
	public PurchaseActivity()
	{
		instance = this;
	}
	
	public void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		
		this.setTitle("请稍后...");
		
		// The dialog uses the game activity's context rather than this activity's.
		AlertDialog.Builder builder = new AlertDialog.Builder(GlucnIAP.mActivity);
		builder.setMessage(GlucnIAP_MMSDK.GetMsg());
		builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// WaitActivity starts before the order so that the spinner is showing while the
            	// SDK works.
            	startActivity(new Intent(PurchaseActivity.this, WaitActivity.class));
            	GlucnIAP_MMSDK.OnClick();
                dialog.dismiss();
                finish();
            }
        });
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Resetting the index makes any later OnClick return without ordering.
            	GlucnIAP_MMSDK.ClearData();
                dialog.dismiss();
                finish();
            }
        });
		
		AlertDialog pD = builder.create();
        pD.show();		
	}

	/**
	 * msg.what values for the handler; any other value only closes WaitActivity.
	 */
	public static final int BILL_FINISH_SUCCESS = 10000;
	public static final int BILL_FINISH_FAILED = 10001;
	
	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that
	 * initializes this class, and handleMessage runs there.
	 */
	public static Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, so the spinner closes whatever the outcome.
			WaitActivity.close();
			AlertDialog.Builder builder = null;
			switch (msg.what) {
			case BILL_FINISH_SUCCESS:
				GlucnIAP_MMSDK.BuyOk();
				builder = new AlertDialog.Builder(GlucnIAP.mActivity);
				builder.setTitle("商品购买");
				// msg.obj must be a String, or the cast throws.
				builder.setMessage((String) msg.obj);
				builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
				builder.create().show();
				break;
			case BILL_FINISH_FAILED:
				GlucnIAP_MMSDK.BuyFail();
				builder = new AlertDialog.Builder(GlucnIAP.mActivity);	
				builder.setTitle("商品购买");
				builder.setMessage((String) msg.obj);
				builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
				builder.create().show();
				break;
			}
		}
	};
	
	 /**
	  * Builds the dialog on this activity's context; a null body shows "Undefined error", and the
	  * close button finishes the last constructed instance. Any exception is printed rather than
	  * thrown.
	  */
	 public void showDialog(String title, String body) {

	        try {

	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

	            dialog.setTitle(title);

	            dialog.setMessage(body == null ? "Undefined error" : body);

	            dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						
						dialogInterface.dismiss();
		                instance.finish();
					}
				});

	            dialog.create().show();

	        } catch (Exception ex) {

	            ex.printStackTrace();

	        }
	    }
}
