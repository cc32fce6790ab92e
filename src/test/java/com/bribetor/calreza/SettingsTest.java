/*
 * Drives the options menu of the main Startup screen end to end under Robolectric, using launch,
 * prefs, controller and closeApp from AppTestCase. Each test clicks the options button, builds
 * WearMenu from the intent that click started, changes spinners, then hands the menu's result code
 * and intent back to the main screen by hand, because Robolectric does not deliver activity
 * results on its own. The first test checks what OK writes to preferences and how the screen
 * applies it; the second checks that Cancel leaves both preferences and the controller as they
 * were.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestCase {

    /**
     * Fails unless the options button started WearMenu for a result; the menu is then built from
     * that same intent, so it sees whatever extras the main screen put in it.
     */
    private WearMenu openOptions(Startup screen) {
        screen.findViewById(R.id.buttonOptions).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WearMenu.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(WearMenu.class, request).setup().get();
    }

    /**
     * Selects the item equal to value; when no item matches, the selection is left where it was,
     * so a misspelt value only shows up in later assertions.
     */
    private static void choose(Activity menu, int id, String value) {
        Spinner spinner = menu.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (value.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
    }

    @Test
    public void okSavesTheSevenSettingsAndTheMainScreenAppliesThem() throws Exception {
        Startup screen = launch();
        WearMenu menu = openOptions(screen);
        assertEquals("Ambient", ((Spinner) menu.findViewById(R.id.keepScreenOn)).getSelectedItem());
        // Saved earlier: no minimum move time.
        assertEquals("No", ((Spinner) menu.findViewById(R.id.minMoveTime)).getSelectedItem());
        choose(menu, R.id.keepScreenOn, "Yes");
        choose(menu, R.id.showDebugInfo, "Yes");
        choose(menu, R.id.minMoveTime, "Yes");
        choose(menu, R.id.autoAdjustWhiteStrength, "Yes");
        choose(menu, R.id.autoAdjustBlackStrength, "Yes");
        choose(menu, R.id.vibrateOnMove, "Yes");
        choose(menu, R.id.vibrateOnGameOver, "Yes");
        menu.findViewById(R.id.buttonOK).performClick();
        assertTrue(menu.isFinishing());
        // receiveResult finds the pending request by the started intent's component, so the main
        // screen's result handler runs with the menu's code and data just as on a device.
        shadowOf(screen).receiveResult(new Intent(screen, WearMenu.class), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        Map<String, ?> saved = prefs().getAll();
        // Keep-screen-on is stored as the chosen text, while the six Yes/No options below are
        // stored as Boolean true.
        assertEquals("Yes", saved.get(Constants.PREF_KEEP_SCREEN_ON));
        for (String key : new String[] {Constants.PREF_SHOW_DEBUG_INFO, Constants.PREF_MIN_MOVE_TIME, Constants.PREF_AUTO_ADJUST_WHITE_STRENGTH,
                Constants.PREF_AUTO_ADJUST_BLACK_STRENGTH, Constants.PREF_NOTIFY_MOVE, Constants.PREF_NOTIFY_GAME_OVER})
            assertEquals(key, Boolean.TRUE, saved.get(key));
        // Choosing Yes for minimum move time gives the controller a 500 ms minimum; the cancel
        // test shows 0 while it stays No.
        assertEquals(500L, controller().getMinTime());
        assertTrue(controller().isAutoAdjustWhiteStrength() && controller().isAutoAdjustBlackStrength());
        // The status view is expected as the second child of the main layout; moving it there
        // breaks this cast.
        BaseStatusView status = (BaseStatusView) ((android.view.ViewGroup) screen.findViewById(R.id.mainLayout)).getChildAt(1);
        assertTrue(status.isShowDebugInfo());
        // Screen on takes effect at the next start.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        closeApp();
        // Only a fresh launch reads keep-screen-on as Yes, so only the new screen has the window
        // flag set and ambient mode left off.
        Startup next = launch();
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(next.isAmbientEnabled());
    }

    @Test
    public void cancelKeepsTheOldSettings() throws Exception {
        Startup screen = launch();
        assertTrue(screen.isAmbientEnabled());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        Map<String, ?> before = prefs().getAll();
        WearMenu menu = openOptions(screen);
        choose(menu, R.id.showDebugInfo, "Yes");
        choose(menu, R.id.keepScreenOn, "No");
        menu.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        shadowOf(screen).receiveResult(new Intent(screen, WearMenu.class), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        // Cancel writes nothing even though two spinners were changed: preferences equal the
        // snapshot and the minimum move time stays 0.
        assertEquals(before, prefs().getAll());
        assertEquals(0L, controller().getMinTime());
    }
}
