/*
 * Small display helpers that detect a television UI mode and pack RGB components into an opaque
 * ARGB color int.
 */
package com.bribetor.misc;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {
    public static boolean isTelevision(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static int getIntFromColor(int red, int green, int blue){
        // Each component is masked to 8 bits after shifting, so (255, 128, 0) gives 0xffff8000.
        return 0xff000000 | (red << 16 & 0xff0000) | (green << 8 & 0x00ff00) |
            (blue & 0x0000ff);
    }
}
