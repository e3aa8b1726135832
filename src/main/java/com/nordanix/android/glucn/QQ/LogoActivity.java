/*
 * Shows a full-screen landscape splash image for four seconds, then starts UnityLauncher and
 * closes itself. onCreate builds the layout in code, looks up the drawable named logoqq by name
 * and starts a background thread. That thread sleeps for 4000 ms before launching the next
 * activity. onResume repeats the landscape request, and configuration changes are passed to the
 * superclass with no further handling.
 */
package com.nordanix.android.glucn.QQ;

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

public class LogoActivity extends Activity
{
	ImageView m_mainView;
	Thread m_timer;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		LinearLayout f_rootView = new LinearLayout( this );
		LinearLayout.LayoutParams m_rootLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
																		LinearLayout.LayoutParams.FILL_PARENT );
		f_rootView.setOrientation(LinearLayout.HORIZONTAL);
		f_rootView.setLayoutParams( m_rootLayoutParams );

		setContentView( f_rootView );

		LinearLayout.LayoutParams m_layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		m_mainView = new ImageView( this );
		m_mainView.setLayoutParams( m_layoutParams );
		
        // The resource is found by name at run time, so the image is whatever drawable named
        // logoqq the app package holds.
        int res_id =  getApplicationContext().getResources().getIdentifier("logoqq", "drawable", getPackageName());
        m_mainView.setImageResource(res_id);
		f_rootView.addView( m_mainView );
		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Show the logo for a few seconds, then start the game
		m_timer = new Thread()
		{
			@Override
			public void run() {
				try
				{
					sleep(4000);

					// Runs on the timer thread, so startActivity and finish are called from there
					// rather than from the main thread.
					Intent t_newIntent = new Intent( getApplicationContext(), UnityLauncher.class );
					startActivity( t_newIntent );
					finish();
				}
				catch ( InterruptedException e )
				{
					// If the sleep is interrupted, the trace is printed and UnityLauncher is never
					// started, so the splash screen stays open.
					e.printStackTrace();
				}
				
			}
		};
		m_timer.start();
    }
	@Override
	protected void onResume() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
		{
			// On Land
		}
		else if(this.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT)
		{
			// On port
		}
	}
}
