/*
 * Shows a confirm dialog as its own activity and passes the user's choice to a listener. Callers
 * use the static showMyDialog, which stores the text, button labels and listener in static fields
 * before starting the activity. onCreate therefore reads whatever the most recent call stored.
 * Button clicks post a code to m_handler, whose handleMessage calls the matching listener method
 * and then finishes the activity.
 */
package com.nordanix.android.glucn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TompayIAPActivity extends Activity {
	/**
	 * Shared by every instance and set only in showMyDialog. That call must come before the
	 * activity is created, or the handlers would call methods on a null listener.
	 */
	private static TompayListener m_Listener = null;
    /**
     * Dialog text and button labels, read once in onCreate. A later showMyDialog call overwrites
     * them for the next dialog only.
     */
    private static String m_strText = ""; 
    private static String m_strOk = ""; 
    private static String m_strCancel = "";
	/**
	 * Message codes for m_handler: INT_OK is 0, INT_CLOSE is 1 and INT_FAIL is 2. Any other code
	 * falls to the default case and is ignored.
	 */
	private final int INT_CLOSE = 1;
	private final int INT_OK = 0;
	private final int INT_FAIL = 2;
    private TextView m_mainText; 
    private Button m_ok; 
    private Button m_cancel;
	
    public static void showMyDialog(Activity activity, String strText, String strOk, String strCancel, TompayListener Listener) {
    	m_strText = strText;
    	m_strOk = strOk;
    	m_strCancel = strCancel;
    	m_Listener = Listener;
		Intent intent = new Intent();
		intent.setClass(activity, TompayIAPActivity.class);
		activity.startActivity(intent);
    }
    
    /**
     * Click listeners post codes here rather than acting directly, so the listener call and finish
     * run when the queue delivers the message.
     */
    private Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case INT_OK:
        			handleOk();
        			break;
        		case INT_CLOSE:
        			handleCancel();
        			break;
        		case INT_FAIL:
        			handleFail();
        			break;
        		default:
        			break;
        	}
        }
    };     
    
    /**
     * Each handler notifies the listener before calling finish, so the listener runs while the
     * dialog activity still exists.
     */
    private void handleCancel() {
    	m_Listener.handleCancel();
    	finish();
    }
    
    private void handleOk() {
    	m_Listener.handleOk();
    	finish();
    }
    
    private void handleFail() {
    	m_Listener.handleFail();
    	finish();
    }
    
    protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout totalLayout = new LinearLayout(this);
        setContentView(totalLayout);
        
        totalLayout.setOrientation(LinearLayout.VERTICAL); 
        // Alpha 100 of 255 gives the outer frame about 39% opacity. The 10-pixel padding shows
        // that frame as a border around the text area and the buttons.
        FrameLayout.LayoutParams totalLayoutParam = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); 
        totalLayoutParam.gravity = Gravity.CENTER;
        totalLayout.setLayoutParams(totalLayoutParam);
        totalLayout.setPadding(10, 10, 10, 10);
        totalLayout.setBackgroundColor(Color.argb(100, 80, 80, 80));
  
        // 文本区域布局
        LinearLayout countLayout = new LinearLayout(this);
        FrameLayout.LayoutParams countLayoutParam = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); 
        countLayout.setLayoutParams(countLayoutParam);
        countLayout.setBackgroundColor(Color.argb(255, 36, 36, 36));
        countLayout.setPadding(15, 15, 15, 15);
        
        // 显示文本信息
        m_mainText = new TextView(this);
        ViewGroup.LayoutParams textParam = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); 
        m_mainText.setLayoutParams(textParam);
        m_mainText.setText(m_strText);
        m_mainText.setTextColor(Color.argb(255, 255, 255, 255));
        
        countLayout.addView(m_mainText);
        totalLayout.addView(countLayout);
        
        // 确定或者取消的布局,同一行平分空间
        LinearLayout buttonLayout = new LinearLayout(this);
        // The button row reuses the text area's params object, so both get full width and
        // wrap-content height, and a change to one applies to both.
        buttonLayout.setLayoutParams(countLayoutParam);
        buttonLayout.setBackgroundColor(Color.argb(255, 0, 0, 0));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        // Both buttons have weight 1.0, so the row's spare width is split equally between them.
        // Cancel's 50-pixel left margin keeps the two apart.
        LinearLayout.LayoutParams okParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); 
        LinearLayout.LayoutParams cancelParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); 
        m_ok = new Button(this);
        m_ok.setLayoutParams(okParam);
        m_ok.setText(m_strOk);
        m_ok.setTextColor(Color.argb(255, 0, 0, 0));
        m_ok.setBackgroundColor(Color.argb(255, 255, 255, 255));
        buttonLayout.addView(m_ok);

        cancelParam.leftMargin = 50;
        cancelParam.rightMargin = 0;
        m_cancel = new Button(this);
        m_cancel.setLayoutParams(cancelParam);
        m_cancel.setText(m_strCancel);
        m_cancel.setTextColor(Color.argb(255, 0, 0, 0));
        m_cancel.setBackgroundColor(Color.argb(255, 255, 255, 255));
        buttonLayout.addView(m_cancel);
        totalLayout.addView(buttonLayout);
        
        // OK posts INT_OK, which reaches the listener's handleOk.
        m_ok.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	m_handler.sendEmptyMessage(INT_OK);
            }
        });
        // Grey on press and white on release. Returning false leaves the event unconsumed, so the
        // click listener still fires.
        m_ok.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.argb(255, 120, 120, 120));
            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.argb(255, 255, 255, 255));
            	}
            	return false;
            }
        });

        // Cancel posts INT_CLOSE, which reaches the listener's handleCancel.
        m_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	m_handler.sendEmptyMessage(INT_CLOSE);
            }
        });
        // Same pressed-colour feedback as the OK button, again returning false so the click still
        // fires.
        m_cancel.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.argb(255, 120, 120, 120));
            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.argb(255, 255, 255, 255));
            	}
            	return false;
            }
        });        
    }	
}
