package com.bribetor.calreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import calreza.MainController;
import calreza.openings.Openings;

/** Utils */
public class Utils {
	
	/**
	 * Log the exception and display alert
	 * @param ex      Exception to handle
	 * @param context Context to display alert on
	 */
	public static void handleException(Exception ex, Context context) {
		Log.e(Constants.TAG, "Error", ex);
		displayAlert(ex.getMessage(), context);
	}

	/**
	 * Display alert
	 * @param message Message to display
	 * @param context Context to display alert on
	 */
	public static void displayAlert(final String message, final Context context) {
		// If the dialog cannot be built or shown, the message falls back to a short toast.
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("Medita Chess");
			alertDialog.setMessage(message);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setIcon(com.bribetor.common.R.mipmap.ic_launcher);
			alertDialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

    /** 
     * Ensure openings created, loading them from the cache if possible
     * @param activity Activity for which to perform operation
     */
	public static void ensureOpeningsCreated(Activity activity) {
		// Extra feedback if using Debug version of the APK
    	boolean  debuggable = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        Openings openings = MainController.getInstance().getOpenings();
        
        // If already done then nothing more to do
        if (!openings.getAllopenings().isEmpty())
        	return;
        
    	// Set cache file and if openings can't be loaded from it then create them
    	openings.setCacheFile(new File(activity.getCacheDir() + "/openings.cache"));
    	// The cache lives in the app cache directory. If it is missing or unreadable, the openings
    	// are built from scratch.
    	if (openings.loadOpeningsFromCache()) {
    		if (debuggable)
    			showToast(activity, "Loaded openings from cache", Toast.LENGTH_SHORT);
    	} else {
    		// Creation blocks the calling thread. The splash helper calls this from its background
    		// task.
    		showToast(activity, "Creating openings, this may take a while", Toast.LENGTH_LONG);
    		openings.createOpenings();
    	}
	}
    
    /**
     * Show toast from non-UI thread
     * @param activity Activity to run on UI thread
     * @param msg Message to display
     * @param length Length of time to show
     */
    public static void showToast(final Activity activity, final String msg, final int length) {
    	// Toasts must be made on the UI thread, so this is safe to call from background work.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, length).show(); 
			}
		});
    }
}
