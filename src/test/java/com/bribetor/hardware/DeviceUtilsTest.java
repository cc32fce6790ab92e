/*
 * Tests hardware, location and database helpers against Robolectric's simulated system services.
 * Battery state comes from a sticky ACTION_BATTERY_CHANGED broadcast sent by battery and read back
 * by the helpers, screen state from the shadow PowerManager, location availability from the secure
 * LOCATION_MODE setting, and the column check from an in-memory SQLite database. A sticky
 * broadcast for the same action replaces the previous one, so the battery assertions hold only in
 * the order written.
 */
package com.bribetor.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.bribetor.database.DatabaseUtils;
import com.bribetor.location.LocationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts the four extras the battery helpers read into one sticky intent; each call replaces the
     * last, so only the newest values are seen.
     */
    private void battery(int status, int health, int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    public void batteryAndScreenState() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 45, 50);
        assertTrue(HardwareUtils.isBatteryCharging(app));
        // The level is a percentage of scale with the fraction dropped: 45 of 50 gives 90, and 1
        // of 3 gives 33 rather than 33.3.
        assertEquals(90, HardwareUtils.getBatteryLevel(app));
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD, 1, 3);
        // A full battery also counts as charging.
        assertTrue(HardwareUtils.isBatteryCharging(app));
        assertEquals(33, HardwareUtils.getBatteryLevel(app));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, -1, 100);
        assertFalse(HardwareUtils.isBatteryCharging(app));
        assertEquals(-1, HardwareUtils.getBatteryLevel(app));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT, 10, 100);
        assertTrue(HardwareUtils.isBatteryCharging(app));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // isScreenOn follows PowerManager's interactive state, set directly through the shadow.
        shadowOf(power).setIsInteractive(true);
        assertTrue(HardwareUtils.isScreenOn(app));
        shadowOf(power).setIsInteractive(false);
        assertFalse(HardwareUtils.isScreenOn(app));
    }

    @Test
    public void locationOnOffAndTheSettingsPrompt() {
        // LOCATION_MODE_OFF makes location services unavailable, while high accuracy mode makes
        // them available.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(LocationUtils.isLocationServicesAvailable(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(LocationUtils.isLocationServicesAvailable(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean declined = new AtomicBoolean();
        LocationUtils.promptToOpenLocationSettings(activity, 0, "Location", "Turn it on?", () -> declined.set(true));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // OK opens the system location settings screen and must not run the decline callback;
        // pressing Cancel on the second prompt is what runs it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(declined.get());
        LocationUtils.promptToOpenLocationSettings(activity, 0, "Location", "Turn it on?", () -> declined.set(true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.get());
    }

    @Test
    public void columnCheck() {
        // A null path gives an in-memory database that disappears when closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE games (id INTEGER PRIMARY KEY, pgn TEXT)");
        assertTrue(DatabaseUtils.columnExistsInTable(db, "games", "pgn"));
        assertFalse(DatabaseUtils.columnExistsInTable(db, "games", "fen"));
        // A table that does not exist gives false instead of an exception.
        assertFalse(DatabaseUtils.columnExistsInTable(db, "missing", "pgn"));
        db.close();
    }
}
