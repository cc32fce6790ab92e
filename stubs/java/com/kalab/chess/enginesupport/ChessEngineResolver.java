/*
 * Stand-in for the engine-apps library's ChessEngineResolver, which no registry serves here. An
 * installed engine app declares each engine as an activity that answers ACTION_ENGINE, with the
 * engine's name, file name and content provider authority in its meta-data.
 */
package com.kalab.chess.enginesupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ChessEngineResolver {
    public static final String ACTION_ENGINE = "com.kalab.chess.enginesupport.ENGINE";
    public static final String META_NAME = "com.kalab.chess.enginesupport.NAME";
    public static final String META_FILE_NAME = "com.kalab.chess.enginesupport.FILE_NAME";
    public static final String META_AUTHORITY = "com.kalab.chess.enginesupport.AUTHORITY";

    private final Context context;

    public ChessEngineResolver(Context context) {
        this.context = context;
    }

    /** The engines that the installed engine apps offer; empty when there are none. */
    public List<ChessEngine> resolveEngines() {
        List<ChessEngine> engines = new ArrayList<>();
        List<ResolveInfo> found = context.getPackageManager()
                .queryIntentActivities(new Intent(ACTION_ENGINE), PackageManager.GET_META_DATA);
        for (ResolveInfo info : found) {
            ActivityInfo activity = info.activityInfo;
            Bundle meta = activity == null ? null : activity.metaData;
            if (meta != null && meta.getString(META_NAME) != null && meta.getString(META_FILE_NAME) != null
                    && meta.getString(META_AUTHORITY) != null) {
                engines.add(new ChessEngine(meta.getString(META_NAME), meta.getString(META_FILE_NAME),
                        meta.getString(META_AUTHORITY)));
            }
        }
        return engines;
    }
}
