/*
 * Settings screen for a wearable activity: onCreate fills seven spinners from the private
 * preferences file named by Constants.PREFERENCES, and the OK button writes every spinner back in
 * one editor batch before finishing with RESULT_OK. Cancel finishes with RESULT_CANCELED and
 * writes nothing, so any spinner changes are dropped. The keep-screen-on option is stored as its
 * selected text, one of Yes, No or Ambient. The other six options are stored as booleans, with Yes
 * at index 0 and No at index 1 of each spinner.
 */
package com.bribetor.calreza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

public class WearMenu extends WearableActivity {

    /**
     * These are the keep-screen-on spinner items and also its stored strings. Saving keeps the
     * item text, and loading finds that text again by its index in this array.
     */
    private static final String[] YES_NO_AMBIENT = new String[] {"Yes", "No", "Ambient"};
    /**
     * Order matters here. The boolean loader selects index 0 for true and 1 for false, and saving
     * compares the selected text with Yes.
     */
    private static final String[] YES_NO = new String[] {"Yes", "No"};
    private Spinner vibrateOnMove;
    private Spinner vibrateOnGameOver;
    private Spinner autoAdjustWhiteStrength;
    private Spinner autoAdjustBlackStrength;
    private Spinner showDebugInfo;
    private Spinner minMoveTime;
    private Spinner keepScreenOn;
    /**
     * Preference store that onCreate reads and closeActivity writes.
     */
    private SharedPreferences userDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_menu);

        userDetails = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);

        //Keep the screen on when running the app?
        keepScreenOn = findViewById(R.id.keepScreenOn);
        keepScreenOn.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO_AMBIENT));
        // With no stored value, Constants.AMBIENT is looked up instead. A stored text that is not
        // in the array makes indexOf give -1.
        setSpinnerValueFromPref(keepScreenOn, Constants.PREF_KEEP_SCREEN_ON, YES_NO_AMBIENT, Constants.AMBIENT);

        // The listener is attached only when this posted runnable runs on the UI thread after
        // onCreate returns, so the selection made from preferences above happens before any
        // listener exists.
        keepScreenOn.post(new Runnable() {
            public void run() {
                keepScreenOn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // This only shows a notice; the choice is stored when OK is pressed.
                        Toast.makeText(WearMenu.this, "Screen on takes effect next time activity is started", Toast.LENGTH_SHORT).show();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        //Display Debugging information?
        showDebugInfo = findViewById(R.id.showDebugInfo);
        showDebugInfo.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        setSpinnerValueFromPref(showDebugInfo, Constants.PREF_SHOW_DEBUG_INFO, false);

        //Ensure minimum elapsed time between moves?
        minMoveTime = findViewById(R.id.minMoveTime);
        minMoveTime.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        // Unlike the other yes/no options, this one shows Yes when nothing is stored.
        setSpinnerValueFromPref(minMoveTime, Constants.PREF_MIN_MOVE_TIME, true);

        //Auto adjust strength depending on move timings (white/human)?
        autoAdjustWhiteStrength = findViewById(R.id.autoAdjustWhiteStrength);
        autoAdjustWhiteStrength.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        setSpinnerValueFromPref(autoAdjustWhiteStrength, Constants.PREF_AUTO_ADJUST_WHITE_STRENGTH, false);

        //Auto adjust strength depending on move timings (black/computer)?
        autoAdjustBlackStrength = findViewById(R.id.autoAdjustBlackStrength);
        autoAdjustBlackStrength.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        setSpinnerValueFromPref(autoAdjustBlackStrength, Constants.PREF_AUTO_ADJUST_BLACK_STRENGTH, false);

        //Vibrate on My Moves
        vibrateOnMove = findViewById(R.id.vibrateOnMove);
        vibrateOnMove.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        setSpinnerValueFromPref(vibrateOnMove, Constants.PREF_NOTIFY_MOVE, false);

        //Vibrate on Game Over
        vibrateOnGameOver = findViewById(R.id.vibrateOnGameOver);
        vibrateOnGameOver.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, YES_NO));
        setSpinnerValueFromPref(vibrateOnGameOver, Constants.PREF_NOTIFY_GAME_OVER, false);

        Button buttonOK = findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(view -> closeActivity());

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(view -> closeActivityWithCancel());
    }

    private void setSpinnerValueFromPref(Spinner spin, String prefConstant, String[] allValues, String defVal)
    {
        // Example: a stored Ambient maps to index 2, and a stored No maps to index 1.
        spin.setSelection(Arrays.asList(allValues).indexOf(userDetails.getString(prefConstant,defVal)));
    }

    private void setSpinnerValueFromPref(Spinner spin, String prefConstant, boolean defVal)
    {
        // True selects Yes at index 0 and false selects No at index 1; defVal decides when the key
        // is absent.
        if (userDetails.getBoolean(prefConstant, defVal))
            spin.setSelection(0);
        else
            spin.setSelection(1);
    }

    private void closeActivity()
    {
        // One editor collects all seven values, so a single apply stores them together.
        SharedPreferences.Editor ed = userDetails.edit();

        saveStringPref(ed, Constants.PREF_KEEP_SCREEN_ON, keepScreenOn);
        saveBooleanPref(ed, Constants.PREF_SHOW_DEBUG_INFO, showDebugInfo);
        saveBooleanPref(ed, Constants.PREF_MIN_MOVE_TIME, minMoveTime);
        saveBooleanPref(ed, Constants.PREF_AUTO_ADJUST_WHITE_STRENGTH, autoAdjustWhiteStrength);
        saveBooleanPref(ed, Constants.PREF_AUTO_ADJUST_BLACK_STRENGTH, autoAdjustBlackStrength);
        saveBooleanPref(ed, Constants.PREF_NOTIFY_MOVE, vibrateOnMove);
        saveBooleanPref(ed, Constants.PREF_NOTIFY_GAME_OVER, vibrateOnGameOver);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        ed.apply();

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void closeActivityWithCancel()
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void saveBooleanPref(SharedPreferences.Editor ed, String prefConstant, Spinner theSpinner)
    {
        // Any item other than Yes, in any letter case, stores false.
        ed.putBoolean(prefConstant, "Yes".equalsIgnoreCase(theSpinner.getSelectedItem().toString()));
    }

    private void saveStringPref(SharedPreferences.Editor ed, String prefConstant, Spinner theSpinner)
    {
        // Stores the shown text, such as Ambient, which the string overload of
        // setSpinnerValueFromPref reads back by index.
        ed.putString(prefConstant, theSpinner.getSelectedItem().toString());
    }
}
