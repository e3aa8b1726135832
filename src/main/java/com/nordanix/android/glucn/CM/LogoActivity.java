/*
 * Shows a full-screen landscape splash image, then hands over to UnityLauncher after a fixed
 * delay. onCreate fills a linear layout with one image view and resolves the drawable by name at
 * run time. It then starts a background thread that waits four seconds, starts the launcher
 * activity and finishes the splash, so pressing back does not return to it.
 */
package com.nordanix.android.glucn.CM;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

public class LogoActivity extends Activity {
	ImageView 	m_mainView; 
	Thread m_timer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout layout = new LinearLayout(this);
    	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT); 
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	layout.setLayoutParams(param); 
    	setContentView(layout);		
    	
    	LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT); 
    	m_mainView = new ImageView(this);
    	m_mainView.setLayoutParams(matchParent);
        // Looking the drawable up by name needs no generated resource constant; a name with no
        // matching drawable resolves to 0.
        int logoId = this.getApplicationContext().getResources().getIdentifier("360logo", "drawable", getPackageName()); 
    	m_mainView.setImageResource(logoId);
    	layout.addView(m_mainView);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	m_timer = new Thread() {
    		public void run() {
    			try {
    				// An interrupt during the 4000 ms wait skips both the launch and finish, which
    				// leaves the splash on screen.
    				sleep(4000);
    				Intent intent = new Intent(getApplicationContext(), UnityLauncher.class);
    				startActivity(intent);
    				finish();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    	};
    	m_timer.start();
    }
    
    protected void onResume() {    	
    	// Landscape is requested again on every resume, not only in onCreate.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	super.onResume();
    }    
    
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    	// Neither orientation branch acts; only the superclass call has an effect.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    	} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    	}
    }
}
