/*
 * Reads the permissions the app's own package requests and reports the first one not granted,
 * skipping WRITE_SETTINGS, ACCESS_NOTIFICATION_POLICY and any names the caller passes. The check
 * methods return null when every remaining permission is granted. Every method passes on the
 * NameNotFoundException thrown by the package lookup.
 */
package com.bribetor.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    public static String[] getRequiredPermissions(@NonNull Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo (context.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Returns the array straight from PackageInfo, which is null when the package requests no
        // permissions.
        return info.requestedPermissions;
    }

    public static String[] getRequiredPermissions(@NonNull Context context, @NonNull List<String> ignorePermissions) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo (context.getPackageName(), PackageManager.GET_PERMISSIONS);
        // A null array becomes empty. The copy into an ArrayList is needed because the fixed-size
        // list from Arrays.asList cannot have elements removed.
        List<String> perms = new ArrayList<>(Arrays.asList(info.requestedPermissions == null ? new String[0] : info.requestedPermissions));
        // Removes every entry equal to any name in the ignore list.
        perms.removeAll(ignorePermissions);
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        return perms.toArray(new String[0]);
    }


    public static String checkHasPermissions(@NonNull Context context, @NonNull List<String> ignorePermissions) throws PackageManager.NameNotFoundException {
        for (String perm : getRequiredPermissions(context, ignorePermissions)) {
            //Ignore WriteSettings and AccessNotificationPolicy
            if ((!Manifest.permission.WRITE_SETTINGS.equals(perm)) && (!Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(perm)))
                if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    // Returns the first permission without a grant, in the order PackageInfo lists
                    // them.
                    return perm;
                }
        }

        return null;
    }

    public static String checkHasPermissions(@NonNull Context context) throws PackageManager.NameNotFoundException {
        // Runs the same check as the overload above, with an empty ignore list.
        for (String perm : getRequiredPermissions(context, new ArrayList<>())) {
            //Ignore WriteSettings and AccessNotificationPolicy
            if ((!Manifest.permission.WRITE_SETTINGS.equals(perm)) && (!Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(perm)))
                if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return perm;
                }
        }

        return null;
    }
}
