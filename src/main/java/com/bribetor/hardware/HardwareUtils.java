package com.bribetor.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

public class HardwareUtils {

    /**
     * Returns true if the battery is currently charging
     *
     * @param pContext Context
     * @return True if battery is charging else false
     */
    public static boolean isBatteryCharging(Context pContext) {
        // Check battery
        Intent intent = pContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver returns the last sticky battery broadcast without registering anything.
        // Missing extras read as -1.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        // An overheating battery counts as charging, whatever its status.
        boolean result = BatteryManager.BATTERY_HEALTH_OVERHEAT == health;

        if (!result) {
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:
                    // Falling through into the empty default has no effect.
                    result = true;

                default:
                    // Unknown
            }

        }

        return result;
    }

    /**
     * Returns battery level
     *
     * @param context Context
     * @return Battery level from 0 to 100 or -1 if it can't be found
     */
    public static int getBatteryLevel(Context context) {

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level >= 0 && scale > 0) {
            // Integer division truncates. Level 45 and scale 50 give 90; level 1 and scale 3 give
            // 33.
            return (level * 100 / scale);
        } else {
            return -1;
        }
    }

    /**
     * Checks to see if the screen is turned on
     *
     * @param pContext Application Context
     * @return True if the screen is on
     */
    public static boolean isScreenOn(Context pContext) {
        PowerManager powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 on; older releases use isScreenOn.
        return Build.VERSION.SDK_INT >= 20 && powerManager.isInteractive() || Build.VERSION.SDK_INT < 20 && powerManager.isScreenOn();
    }
}
