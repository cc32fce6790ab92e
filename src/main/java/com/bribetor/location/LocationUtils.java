package com.bribetor.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

public class LocationUtils {
    /**
     * Checks GPS status
     *
     * @param pContext Context
     * @return True if Location (GPS) is on
     */
    public static boolean isLocationServicesAvailable(Context pContext) {
        // From API 19 a single LOCATION_MODE value is stored; any mode other than off counts as
        // available.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(pContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            } catch (Settings.SettingNotFoundException e) {
                // Toast needs a thread with a Looper. After showing it, the method reports
                // location as unavailable.
                Toast.makeText(pContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            // Before API 19 the setting lists the enabled providers; null or empty means none are
            // on.
            String locationProviders = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Prompts user to open up Location Settings screen to enable the Location service
     *
     * @param pContext   Context
     * @param pIcon      Icon (pass in 0 for no icon)
     * @param pTitle     Title
     * @param pMsg       Message
     * @param pNoClicked Method to run if the user cancels the dialog
     */
    public static void promptToOpenLocationSettings(final Context pContext, int pIcon, String pTitle, String pMsg, final Runnable pNoClicked) {
        AlertDialog alertDialog = new AlertDialog.Builder(pContext).create();

        alertDialog.setTitle(pTitle);
        alertDialog.setMessage(pMsg);
        // Back and outside taps cancel the dialog without calling pNoClicked; it runs only for the
        // Cancel button.
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                pContext.startActivity(intent);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // pNoClicked must be non-null whenever the Cancel button can be tapped.
                pNoClicked.run();
            }
        });

        // Called unconditionally, so pIcon is passed as given, including 0.
        alertDialog.setIcon(pIcon);

        alertDialog.show();

    }

}
