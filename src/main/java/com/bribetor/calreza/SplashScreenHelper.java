package com.bribetor.calreza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

/**
 * Keeps the splash visible for a minimum time while the openings are prepared, then hands over to
 * the startup class.
 */
public class SplashScreenHelper extends AsyncTask<Void, Void, Void> {
	private final Activity 	splashScreen;
	private final Class     startupClass;
	private final long      startTime;
	
	/** 
	 * @param splashScreen SplashScreen to display
	 * @param startupClass Class to start when splash screen completed
	 */
	public SplashScreenHelper(Activity splashScreen, Class startupClass) {
		this.splashScreen = splashScreen;
		this.startupClass = startupClass;
		// Taken at construction, so the time spent on openings counts toward the minimum display
		// time.
		this.startTime    = System.currentTimeMillis();
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Keep the splash image displayed for a minimum time (shorter when debuggable)
    	boolean  debuggable = (0 != (splashScreen.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        long 	 delay      = debuggable ? 500 : 2000;
        
        // Ensure that the openings are done
        Utils.ensureOpeningsCreated(splashScreen);

        // Check delay
        long diff = delay - (System.currentTimeMillis() - startTime);
        // diff is the time still owed. For example, a 2000 ms delay with 1500 ms elapsed sleeps
        // 500 ms, and if more time has already passed there is no sleep.
        if (diff > 0)
            try { Thread.sleep(diff); } catch (InterruptedException e) {}
       
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        Intent intent = new Intent(splashScreen, startupClass);
        splashScreen.startActivity(intent);
        // Finishing the splash keeps Back from returning to it.
        splashScreen.finish();
    }
}
