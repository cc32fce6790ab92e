/*
 * Tests the ShowLogs activity, which is started with a log tag and a log file name as extras and
 * shows recent log lines for that tag. open writes thirty info lines, one debug line under the
 * same tag and one line under another tag, then launches the screen and drains the main looper so
 * the lines are loaded and shown. The tests check the shown window with its level and line count
 * spinners, the save flow that first asks for storage permission, and what happens when the extras
 * are missing.
 */
package com.bribetor.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidutils.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShowLogsTest {

    /**
     * The debug line is logged after the thirty info lines, so it is the newest entry once the
     * level lets it through.
     */
    private ShowLogs open() {
        for (int i = 1; i <= 30; i++)
            Log.i("Medita", "shown line " + i);
        Log.d("Medita", "hidden debug line");
        Log.i("Other", "other tag line");
        Intent intent = new Intent().putExtra(ShowLogs.EXTRA_TAG, "Medita").putExtra(ShowLogs.EXTRA_LOG_FILE_NAME, "medita.log");
        ShowLogs screen = Robolectric.buildActivity(ShowLogs.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void showsTheLastLinesOfTheTagAtTheChosenLevel() {
        ShowLogs screen = open();
        String shown = ((TextView) screen.findViewById(R.id.textLastActivity)).getText().toString();
        String[] lines = shown.split("\n");
        assertEquals(10, lines.length);
        assertTrue(shown, lines[9].endsWith("I shown line 30"));
        assertFalse(shown.contains("hidden debug line") || shown.contains("other tag line"));

        ((Spinner) screen.findViewById(R.id.logLevel)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.numOfLines)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shown = ((TextView) screen.findViewById(R.id.textLastActivity)).getText().toString();
        assertEquals(25, shown.split("\n").length);
        assertTrue(shown.endsWith("D hidden debug line\n"));
    }

    @Test
    public void saveAsksForStorageThenWritesTheLogsToDocuments() throws Exception {
        ShowLogs screen = open();
        // Without the permission the first click only requests it and writes nothing.
        screen.findViewById(R.id.buttonSave).performClick();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.buttonSave).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The file path is read back out of the alert text, so this test depends on the message
        // format "Logs saved to " followed by the path.
        assertTrue(message, message.startsWith("Logs saved to ") && message.contains("/medita_"));
        File saved = new File(message.substring("Logs saved to ".length()));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("I shown line 30"));
    }

    @Test
    public void withoutItsExtrasTheScreenLogsTheErrorAndShowsNothing() {
        ShowLogs screen = Robolectric.buildActivity(ShowLogs.class, new Intent()).setup().get();
        // Missing extras end in a NullPointerException logged with the message "Error", and the
        // layout is never set, so the text view cannot be found.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> "Error".equals(item.msg) && item.throwable instanceof NullPointerException));
        assertEquals(null, screen.findViewById(R.id.textLastActivity));
    }
}
