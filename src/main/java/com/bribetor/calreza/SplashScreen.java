/*
 * Shows the splash layout and starts SplashScreenHelper, which prepares the openings and then
 * opens Startup.
 */
package com.bribetor.calreza;

import android.app.Activity;
import android.os.Bundle;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		new SplashScreenHelper(this, Startup.class).execute();
	}
}
