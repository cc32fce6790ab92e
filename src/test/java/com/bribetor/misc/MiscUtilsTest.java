/*
 * Covers the misc helpers: typed preference storage, time-window and weekday checks, time and
 * weekday pickers that write back into text views, string cleanup, spinner selection, declared and
 * missing permissions, television detection, colour packing and both SoftHashMap classes. Dialog
 * helpers are driven through Robolectric's dialog shadows, with idle after each button press so
 * their listeners have written back before assertions. Time windows are built relative to the
 * current clock, an hour or two either side of now.
 */
package com.bribetor.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesAreSavedAndLoadedByType() {
        // With nothing saved yet the given default comes back.
        assertTrue(PreferencesUtils.loadPreference(app, "flag", true));
        PreferencesUtils.savePreference(app, "flag", false);
        PreferencesUtils.savePreference(app, "count", 7);
        PreferencesUtils.savePreference(app, "name", "Ann");
        assertFalse(PreferencesUtils.loadPreference(app, "flag", true));
        assertEquals(7, PreferencesUtils.loadPreference(app, "count", 0));
        assertEquals("Ann", PreferencesUtils.loadPreference(app, "name", "none"));
        // Values land in the SharedPreferences file named "preferences", so they can be read there
        // without the helper.
        assertEquals("Ann", app.getSharedPreferences("preferences", 0).getString("name", null));
        // Saving null for a string key makes the next load return the default, here "none".
        PreferencesUtils.savePreference(app, "name", (String) null);
        assertEquals("none", PreferencesUtils.loadPreference(app, "name", "none"));
    }

    /**
     * Returns now shifted by minutes as HH:mm on the 24-hour clock; the clone leaves now
     * unchanged, and a shift past midnight wraps, so 23:30 plus 60 gives "00:30".
     */
    private static String time(Calendar now, int minutes) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.MINUTE, minutes);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void timeWindowsAndWeekdaysIncludingAcrossMidnight() {
        Calendar now = new GregorianCalendar();
        assertTrue(DateAndTimeUtils.isCurrentlyWithinTime(time(now, -60) + "-" + time(now, 60)));
        assertFalse(DateAndTimeUtils.isCurrentlyWithinTime(time(now, 60) + "-" + time(now, 120)));
        // Start after end: the window runs through midnight.
        assertTrue(DateAndTimeUtils.isCurrentlyWithinTime(time(now, -60) + "-" + time(now, -120)));
        // At 12:00 the line above checks "11:00-10:00", which runs through midnight and contains
        // 12:00, while "13:00-11:00" here leaves 12:00 out.
        assertFalse(DateAndTimeUtils.isCurrentlyWithinTime(time(now, 60) + "-" + time(now, -60)));
        // A comma-separated list matches when any one of its windows does.
        assertTrue(DateAndTimeUtils.isCurrentlyWithinTime(time(now, 60) + "-" + time(now, 120) + "," + time(now, -60) + "-" + time(now, 60)));
        // Blank text and text that is not a time range both count as outside.
        assertFalse(DateAndTimeUtils.isCurrentlyWithinTime(" "));
        assertFalse(DateAndTimeUtils.isCurrentlyWithinTime("soon"));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday while the array starts with Sunday
        // at index 0; % 7 wraps Saturday's tomorrow to index 0, Sunday.
        String today = DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY[now.get(Calendar.DAY_OF_WEEK) - 1];
        String tomorrow = DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY[now.get(Calendar.DAY_OF_WEEK) % 7];
        assertTrue(DateAndTimeUtils.isCurrentlyWithinDays(tomorrow + "," + today));
        assertFalse(DateAndTimeUtils.isCurrentlyWithinDays(tomorrow));
        // null counts as no matching day.
        assertFalse(DateAndTimeUtils.isCurrentlyWithinDays(null));
    }

    /**
     * Sets the picker to hour and minute, presses OK, then drains the looper so the listener has
     * updated the text view.
     */
    private static void answer(Dialog dialog, int hour, int minute) {
        ((TimePickerDialog) dialog).updateTime(hour, minute);
        ((TimePickerDialog) dialog).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickersWriteBackToTheirTextViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView range = new TextView(activity);
        range.setText("07:30-08:00");
        // Two pickers open: the one shown last sets the start and the one below it the end, and
        // each answer rewrites the text at once.
        DateAndTimeUtils.timeSelected(range);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        answer(shown.get(shown.size() - 1), 9, 5);
        // With only the start answered the text holds just that time; the end is added when its
        // own picker is answered.
        assertEquals("09:05", range.getText().toString());
        answer(shown.get(shown.size() - 2), 17, 45);
        assertEquals("09:05-17:45", range.getText().toString());
        DateAndTimeUtils.timeSelected(range);
        shown = ShadowDialog.getShownDialogs();
        // Cancelling the start picker keeps the start already in the text, 09:05, so only the end
        // changes.
        shown.get(shown.size() - 1).cancel();
        answer(shown.get(shown.size() - 2), 18, 0);
        assertEquals("09:05-18:00", range.getText().toString());
        range.setText("");
        DateAndTimeUtils.timeSelected(range);
        // Empty text is replaced by DEFAULT_TIME straight away, before any picker is answered.
        assertEquals(DateAndTimeUtils.DEFAULT_TIME, range.getText().toString());

        EditText times = new EditText(activity);
        DateAndTimeUtils.showTimeOfDayPicker(times);
        answer(ShadowDialog.getLatestDialog(), 7, 30);
        DateAndTimeUtils.showTimeOfDayPicker(times);
        answer(ShadowDialog.getLatestDialog(), 19, 0);
        // Each answer is appended to the text already there, separated by a comma.
        assertEquals("07:30,19:00", times.getText().toString());

        TextView days = new TextView(activity);
        days.setText("Monday,Friday");
        DateAndTimeUtils.showDaysOfWeekOptions(days, "Days");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is Sunday; after OK the days are rewritten in week order, so Sunday comes before
        // Monday and Friday.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sunday,Monday,Friday", days.getText().toString());

        EditText editDays = new EditText(activity);
        editDays.setText("Saturday");
        DateAndTimeUtils.showDaysOfWeekOptions(editDays, "Days");
        picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is Wednesday, which is placed before the existing Saturday; an EditText is
        // rewritten the same way as a TextView.
        picker.getListView().performItemClick(null, 3, 3);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wednesday,Saturday", editDays.getText().toString());
    }

    @Test
    public void stringHelpers() {
        // Pads on the left up to the length and leaves longer input uncut.
        assertEquals("007", StringUtils.lpad("7", '0', 3));
        assertEquals("1234", StringUtils.lpad("1234", '0', 3));
        assertEquals("ab  ", StringUtils.rpad("ab", ' ', 4));
        // Matches are replaced left to right without overlapping: "aaa" holds one "aa" and a
        // leftover "a".
        assertEquals("ba", StringUtils.replaceString("aaa", "aa", "b"));
        assertEquals("x-y-z", StringUtils.replaceString("x.y.z", ".", "-"));
        // Every case-insensitive match is replaced, while unmatched parts such as TWO keep their
        // case.
        assertEquals("one TWO one", StringUtils.replaceIgnoreCase("ONE TWO One", "one", "one"));
        // Each tag, and a script element with its body, becomes one space; entities are decoded,
        // &copy; as "(c)" and &#65; as "A".
        assertEquals(" Hi   &  < (c) A ", StringUtils.removeHTML("<p>Hi<script>x()</script> <b>&amp;</b> &lt; &copy; &#65;<br>"));
        // Decoded text is not parsed again, so &lt;b&gt; ends as the literal "<b>".
        assertEquals("<b>x", StringUtils.removeHTML("&lt;b&gt;x"));
        // ß and İ change length when Java converts their case, yet the tags next to them are still
        // cut in the right place.
        assertEquals("Straße x", StringUtils.removeHTML("Straße<br>x"));
        assertEquals("İ y", StringUtils.removeHTML("İ<script>x</script>y"));
        // A numeric entity with no digits is left as written.
        assertEquals("Q&#A; x", StringUtils.removeHTML("Q&#A; x"));
        assertEquals("a b c", StringUtils.removeNonAlphabetic("a1b2c"));
        // Removed characters become spaces, then runs of spaces collapse and the ends are trimmed.
        assertEquals("a b c", StringUtils.removeNonAlphanumeric("a! b? c."));
        assertEquals("a b c", StringUtils.removeExcessSpaces("  a   b \t\n c "));
        List<String> list = new ArrayList<>(Arrays.asList("b", "a", "b", "c", "a"));
        // The first occurrence of each value keeps its place and later repeats are dropped.
        StringUtils.removeDuplicatesFromList(list, true);
        assertEquals(Arrays.asList("b", "a", "c"), list);
        assertEquals("abc", StringUtils.removeChars("a-b_c", "-_"));
        assertEquals("say hi", StringUtils.removeQuotes("say \"hi\""));
        // null gives an empty string.
        assertEquals("", StringUtils.removeQuotes(null));
        assertTrue(StringUtils.getStackTraceAsString(new IllegalStateException("boom")).startsWith("java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void spinnerSelectionByValueAndNumberSequences() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both ends are included: 5 to 20 in steps of 5 gives four items, and a start past the end
        // gives none.
        assertArrayEquals(new String[] {"5", "10", "15", "20"}, SpinnerUtils.createSequenceArray(5, 20, 5));
        assertEquals(0, SpinnerUtils.createSequenceArray(3, 2, 1).length);
        Spinner numbers = new Spinner(activity);
        numbers.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, SpinnerUtils.createSequenceArray(5, 20, 5)));
        SpinnerUtils.setSpinnerValue(numbers, 15);
        assertEquals(2, numbers.getSelectedItemPosition());
        // With no matching item the selection goes back to position 0.
        SpinnerUtils.setSpinnerValue(numbers, 7);
        assertEquals(0, numbers.getSelectedItemPosition());
        Spinner words = new Spinner(activity);
        words.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] {"Yes", "No"}));
        SpinnerUtils.setSpinnerValue(words, "No");
        assertEquals(1, words.getSelectedItemPosition());
        // Matching is case-sensitive, so "no" finds nothing and falls back to position 0.
        SpinnerUtils.setSpinnerValue(words, "no");
        assertEquals(0, words.getSelectedItemPosition());
    }

    @Test
    public void declaredAndMissingPermissions() throws Exception {
        // With no list the result is the permissions declared in the manifest, in order.
        assertEquals(Arrays.asList(Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(PermissionUtils.getRequiredPermissions(app)));
        // Permissions in the given list are left out of the result.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PermissionUtils.getRequiredPermissions(app, List.of(Manifest.permission.VIBRATE)));
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        // Returns a declared permission that is not granted yet, skipping any in the given list,
        // and null once none is left.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.checkHasPermissions(app));
        assertNull(PermissionUtils.checkHasPermissions(app, List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(PermissionUtils.checkHasPermissions(app));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionAndColourPacking() {
        // The television qualifier makes the device report the television UI mode, which the plain
        // test below does not.
        assertTrue(DisplayUtils.isTelevision(app));
        // Packs a full alpha byte with the red, green and blue bytes: 255, 128 and 0 give
        // 0xFFFF8000.
        assertEquals(0xFFFF8000, DisplayUtils.getIntFromColor(255, 128, 0));
        // Only the low eight bits of each part count, so 256 becomes 00 and 257 becomes 01.
        assertEquals(0xFF00FF01, DisplayUtils.getIntFromColor(256, 255, 257));
    }

    @Test
    public void watchIsNoTelevision() {
        assertFalse(DisplayUtils.isTelevision(app));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void softReferenceMapsBothCopies() {
        // Both SoftHashMap classes must keep the same contract: put returns the previous value,
        // remove returns the value once and then null.
        for (Map<String, Integer> map : new Map[] {new SoftHashMap<String, Integer>(), new calreza.SoftHashMap<String, Integer>()}) {
            assertNull(map.put("a", 1));
            assertEquals(Integer.valueOf(1), map.put("a", 2));
            map.put("b", 3);
            assertEquals(Integer.valueOf(2), map.get("a"));
            assertEquals(2, map.size());
            assertEquals(2, map.entrySet().size());
            assertEquals(Integer.valueOf(3), map.remove("b"));
            assertNull(map.remove("b"));
            assertNull(map.get("b"));
            map.clear();
            assertTrue(map.isEmpty());
        }
    }
}
