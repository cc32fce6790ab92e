/*
 * Edits and checks schedule text held in text views. Time pickers write start-end ranges as
 * HH:mm-HH:mm, and multi-choice dialogs write the ticked day names comma-joined in Sunday to
 * Saturday order. The two isCurrentlyWithin checks parse those same formats against the current
 * clock. Range text is read at fixed character positions: the start sits at 0-5, the dash at 5 and
 * the end at 6-11. The dialogs change the view only from their listeners, once the user confirms a
 * choice.
 */
package com.bribetor.misc;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class DateAndTimeUtils {

    /**
     * Whole-day range used when timeSelected cannot split the current text.
     */
    public static final String DEFAULT_TIME = "00:00-23:59";
    /**
     * Holds the same seven names as the array below, joined in the form showDaysOfWeekOptions
     * writes when every day is ticked.
     */
    public static final String DAYS_OF_WEEK_AS_STRING = "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday";

    /**
     * Sunday comes first so that Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7, minus
     * one gives the index.
     */
    public static final String[] DAYS_OF_WEEK_AS_ARRAY
            = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * sTime must start with "HH:mm". If it cannot be parsed, the picker opens at 00:00. With
     * updateEndTime the chosen time follows the start time (the first five chars) and a '-';
     * otherwise it replaces the whole text.
     */
    public static void showTimeOfDayPicker(TextView tvTimesOfDay, final String title, final boolean updateEndTime, String sTime)
    {
        int hour = 0;
        int minute = 0;

        try {
            //Get initial values from the given "HH:mm" time
            hour = Integer.parseInt(sTime.substring(0, 2));
            // Characters 0-2 hold the hour and 3-5 the minute, skipping the separator at 2. If
            // only the minute fails to parse, the parsed hour is kept with minute 0, so 09:xx
            // opens at 09:00.
            minute = Integer.parseInt(sTime.substring(3, 5));
        }
        catch (Exception ignore)
        {

        }

        // Launch TimePicker dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(tvTimesOfDay.getContext(),
                TimePickerDialog.THEME_DEVICE_DEFAULT_DARK, (timePicker, selectedHour, selectedMinute) -> {
                    // Pads both parts to two digits, so hour 7 and minute 5 give 07:05.
                    String sHour = (String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                    // The end-time branch keeps the first five characters of the text at that
                    // moment and drops whatever followed them, so the text needs at least five
                    // characters.
                    if (updateEndTime)
                        tvTimesOfDay.setText(tvTimesOfDay.getText().toString().substring(0, 5) + "-" + sHour);
                    else
                        tvTimesOfDay.setText(sHour);
                }, hour, minute, true);
        mTimePicker.setTitle(title);
        mTimePicker.show();
    }

    /**
     * Both pickers read their initial values from the current text first. The start picker is
     * shown last, so it sits on top and is answered first: it replaces the text with "HH:mm", and
     * the end picker then puts "-HH:mm" after the start time, which stays if the start picker is
     * cancelled.
     */
    public static void timeSelected(TextView tvStartEndTime)
    {
        try {
            // substring(6) throws when the text is shorter than six characters. That happens
            // before either picker is shown, so the catch below is then the only result.
            showTimeOfDayPicker(tvStartEndTime, "End time", true, tvStartEndTime.getText().toString().substring(6));
            showTimeOfDayPicker(tvStartEndTime, "Start time", false, tvStartEndTime.getText().toString().substring(0,5));
        }
        catch (Exception ignore)
        {
            // Falls back to the whole-day range without opening any picker.
            tvStartEndTime.setText(DEFAULT_TIME);
        }
    }

    /**
     * Checks a comma-separated list of HH:mm-HH:mm ranges and stops at the first range that
     * contains the current time. Null, blank or unparsable input gives false. A parse error in a
     * later range still leaves false, because the loop only continues while no range has matched.
     */
    public static boolean isCurrentlyWithinTime(String startEndTimes)
    {
        boolean withinTime = false;
        try {
            if ((startEndTimes != null) && (startEndTimes.trim().length() > 0)) {
                StringTokenizer tok = new StringTokenizer(startEndTimes, ",");

                boolean withinThisTime = false;
                while ((tok.hasMoreElements()) && (!withinThisTime)) {
                    String startEndTime = tok.nextToken();
                    // Each bound is today's date with only hour and minute replaced; seconds and
                    // milliseconds keep the current clock values.
                    Calendar startTime = new GregorianCalendar();
                    startTime.setTime(new java.util.Date());
                    startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startEndTime.substring(0, 2)));
                    startTime.set(Calendar.MINUTE, Integer.parseInt(startEndTime.substring(3, 5)));
                    Calendar endTime = new GregorianCalendar();
                    endTime.setTime(new java.util.Date());
                    endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startEndTime.substring(6, 8)));
                    endTime.set(Calendar.MINUTE, Integer.parseInt(startEndTime.substring(9, 11)));

                    Date now = new Date();

                    //If the start times after the end time, then determine if we are between start and midnight, or midnight and end..
                    if (startTime.getTime().after(endTime.getTime())) {
                        //If we are still between start time and midnight. then add 24 to the end time
                        if (startTime.getTime().before(now)) {
                            endTime.add(Calendar.HOUR_OF_DAY,24);
                        }
                        //Otherwise we are between midnight and end hour. so subtract 24 from start hour
                        else {
                            startTime.add(Calendar.HOUR_OF_DAY,-24);
                        }
                    }

                    // Both comparisons are strict, so a moment equal to either bound counts as
                    // outside.
                    withinTime = (now.after(startTime.getTime()) && (now.before(endTime.getTime())));

                    withinThisTime = (withinTime);
                }
            }
        } catch (Exception ie) {
            // After printing the stack trace the method returns false, since withinTime is still
            // false whenever an exception can occur.
            ie.printStackTrace();
        }

        return withinTime;
    }

    /**
     * Pre-ticks each day whose name appears anywhere in the current text. On OK it replaces the
     * text with the ticked names comma-joined in Sunday to Saturday order, so with nothing ticked
     * the text becomes empty. Closing the dialog without OK leaves the text as it was.
     */
    public static void showDaysOfWeekOptions(final TextView tvDaysOfWeek, final String sClockTitle)
    {
        // The checkbox listener updates this array on each tap and the OK handler reads it; it
        // also supplies the initial ticks.
        final boolean[] daysOfWeek = new boolean[7];
        for (int i = 0; i < DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY.length; i++) {
            daysOfWeek[i] = tvDaysOfWeek.getText().toString().contains(DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(tvDaysOfWeek.getContext());
        builder.setTitle(sClockTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder selectedDays = new StringBuilder();
                for (int i = 0; i < DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY.length; i++) {
                    if (daysOfWeek[i]) {
                        if (selectedDays.length() > 0)
                            selectedDays.append(",");
                        selectedDays.append(DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY[i]);
                    }
                }
                tvDaysOfWeek.setText(selectedDays.toString());
                dialog.dismiss();
            }
        });
        builder.setMultiChoiceItems(DateAndTimeUtils.DAYS_OF_WEEK_AS_ARRAY, daysOfWeek,
                (dialog, which, isChecked) -> daysOfWeek[which] = isChecked);

        builder.create().show();
    }

    /**
     * Splits on commas and compares names exactly and case-sensitively, so text with a space after
     * a comma yields a name such as " Tuesday", which never matches. Example: on a Wednesday
     * DAY_OF_WEEK is 4, giving index 3.
     */
    public static boolean isCurrentlyWithinDays(String daysOfWeek)
    {
        if ((daysOfWeek != null) && (daysOfWeek.trim().length() > 0)) {
            //Get present day
            List<String> splitDaysOfWeek = Arrays.asList(daysOfWeek.split(","));
            Calendar cal = new GregorianCalendar();
            cal.setTime(new java.util.Date());

            //noinspection RedundantIfStatement
            if (splitDaysOfWeek.contains(DAYS_OF_WEEK_AS_ARRAY[cal.get(Calendar.DAY_OF_WEEK)-1]))
                return true;
        }
        return false;
    }

    /**
     * Behaves the same as the TextView overload, but for an EditText.
     */
    public static void showDaysOfWeekOptions(final EditText teDaysOfWeek, final String sClockTitle)
    {
        final boolean[] daysOfWeek = new boolean[7];
        for (int i = 0; i < DAYS_OF_WEEK_AS_ARRAY.length; i++) {
            daysOfWeek[i] = teDaysOfWeek.getText().toString().contains(DAYS_OF_WEEK_AS_ARRAY[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(teDaysOfWeek.getContext());
        builder.setTitle(sClockTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder selectedDays = new StringBuilder();
                for (int i = 0; i < DAYS_OF_WEEK_AS_ARRAY.length; i++) {
                    if (daysOfWeek[i]) {
                        if (selectedDays.length() > 0)
                            selectedDays.append(",");
                        selectedDays.append(DAYS_OF_WEEK_AS_ARRAY[i]);
                    }
                }
                teDaysOfWeek.setText(selectedDays.toString());
                dialog.dismiss();
            }
        });
        builder.setMultiChoiceItems(DAYS_OF_WEEK_AS_ARRAY, daysOfWeek, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                daysOfWeek[which] = isChecked;
            }
        });

        builder.create().show();
    }

    /**
     * Opens at 00:00 in 24-hour mode and appends the chosen time to a comma-separated list, for
     * example 08:00 and then 08:00,12:30. These are single times, not ranges.
     */
    public static void showTimeOfDayPicker(final EditText teTimesOfDay)
    {
        // Launch TimePicker dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(teTimesOfDay.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // A comma is added only when the text already has non-blank content, so the first
                // time has no comma before it.
                if (teTimesOfDay.getText().toString().trim().length() > 0)
                    teTimesOfDay.append(",");
                teTimesOfDay.append(String.format("%02d",selectedHour) + ":" + String.format("%02d",selectedMinute));
            }
        }, 0, 0, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

}
