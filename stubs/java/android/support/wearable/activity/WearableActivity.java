/*
 * Stand-in for the Wear support library's WearableActivity, which no registry serves here: an
 * Activity that records that ambient mode was asked for, and nothing else.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbientEnabled() {
        return ambientEnabled;
    }
}
