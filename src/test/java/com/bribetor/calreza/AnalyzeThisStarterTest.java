/*
 * Checks where AnalyzeThisStarter.openPositionInAnalyzeThis sends the position. With no activity
 * checking, it sends an explicit intent to the analysis app's activity, carrying the start
 * position's FEN and a flip extra. Once Robolectric checks that started activities resolve, it
 * sends a store page instead. One activity and one board are reused for every call, so each call's
 * intent is taken with getNextStartedActivity before the next call.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calreza.Board;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeThisStarterTest {

    /**
     * Registers a resolver entry that matches the intent, so the package manager reports an
     * activity for it; with activity checking on, only intents registered this way can be started.
     */
    private static void handles(Application app, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void thePositionGoesToAnalyzeThisOrElseToTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Board board = new Board();
        board.initialise();
        AnalyzeThisStarter.openPositionInAnalyzeThis(screen, board, false);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnalyzeThisStarter.PKG_ANALYZE_THIS_FREE, sent.getComponent().getPackageName());
        assertEquals(AnalyzeThisStarter.ANALYZE_THIS_ACTIVITY, sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(AnalyzeThisStarter.KEY_FEN).startsWith("rnbqkbnr/pppppppp/8/"));
        assertTrue(sent.getBooleanExtra("KEY_FLIPPED", false));

        // From here an intent with no matching resolver entry cannot be started, and the analysis
        // app is never registered, so the call has to fall back. With only the web address
        // handled, the web page is sent; once the market address is handled too, the market
        // address wins.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pereira.analysis"));
        handles(app, web);
        AnalyzeThisStarter.openPositionInAnalyzeThis(screen, board, true);
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pereira.analysis"));
        handles(app, store);
        AnalyzeThisStarter.openPositionInAnalyzeThis(screen, board, true);
        assertEquals(store.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }
}
