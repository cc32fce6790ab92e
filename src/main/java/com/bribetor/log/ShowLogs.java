package com.bribetor.log;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bribetor.androidutils.R;

/**
 * This class allows this library to be able to display logs of an application that calls it.  In order to reference this activity, use
 * the following in the Android Manifest:
 *
 * <activity
 *     android:name="com.bribetor.log.ShowLogs"
 *     android:screenOrientation="portrait"
 *     android:label="Logs">
 *     <intent-filter>
 *         <action android:name="android.intent.action.MAIN" />
 *
 *         <category android:name="android.intent.category.LAUNCHER" />
 *     </intent-filter>
 *  </activity>
 *
 */
public class ShowLogs extends Activity {
    public static final String EXTRA_TAG = "TAG"; // Tag (i.e. "ClamAV)
    public static final String EXTRA_LOG_FILE_NAME = "LOG_FILE_NAME"; // Name of log file (i.e. "ClamAV")
    /**
     * Only the first letter of each label goes to logcat as the priority filter, so the labels
     * must start with V, D, I, W, E and A.
     */
    private static final String[] LOG_LEVELS = new String[]{"Verbose", "Debug", "Info", "Warning", "Error", "Assert"};
    /**
     * getLogContent parses each entry with Integer.parseInt, so entries must be plain integers.
     */
    private static final String[] NUM_OF_LINES = new String[]{"10", "25", "50", "100", "200", "500", "1000"};
    /**
     * Must match the case handled in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 0;
    private TableLayout tableLayout;
    private Spinner logLevel;
    private Spinner numOfLines;
    private String logFileName;
    private String tag;
    private LinearLayout linearLayout;
    private TextView textLastActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Get log file name
            logFileName = getIntent().getExtras().getString(EXTRA_LOG_FILE_NAME);
            if (logFileName == null || logFileName.trim().length() == 0) {
                throw new IllegalStateException("You must specify the log file name!");
            }

            // Get tag
            tag = getIntent().getExtras().getString(EXTRA_TAG);
            if (tag == null || tag.trim().length() == 0) {
                throw new IllegalStateException("You must specify the tag!");
            }

            // init view
            setContentView(R.layout.activity_show_logs);
            linearLayout = findViewById(R.id.linearLayoutShowLogs);
            tableLayout = findViewById(R.id.tablelayoutShowLogs);

            numOfLines = findViewById(R.id.numOfLines);
            ArrayAdapter<String> numOfLinesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, NUM_OF_LINES);
            numOfLines.setAdapter(numOfLinesAdapter);
            numOfLines.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // displayLogs also reads logLevel and textLastActivity, which are assigned
                    // below. A call before they are set fails inside displayLogs and is only
                    // logged.
                    displayLogs();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Setup text view for output
            textLastActivity = findViewById(R.id.textLastActivity);
            textLastActivity.setMovementMethod(new ScrollingMovementMethod());
            textLastActivity.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

            // Setup log level drop down
            logLevel = findViewById(R.id.logLevel);
            ArrayAdapter<String> logLevelAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, LOG_LEVELS);
            logLevel.setAdapter(logLevelAdapter);
            logLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    displayLogs();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Info is index 2 in LOG_LEVELS. The listener above reloads the logs when this
            // selection is delivered.
            logLevel.setSelection(2); // Set log level to Info

            Button button = findViewById(R.id.buttonClose);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShowLogs.this.finish();
                }
            });

            button = findViewById(R.id.buttonSave);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Verify permissions
                    if (ContextCompat.checkSelfPermission(ShowLogs.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Saving continues in onRequestPermissionsResult only when permission is
                        // granted; a denial does nothing.
                        ActivityCompat.requestPermissions(ShowLogs.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_WRITE_STORAGE);
                    } else {
                        saveLogsAndShowResult();
                    }

                }
            });

        } catch (Exception e) {
            // tag is still null if the failure happened before it was read. The screen closes,
            // as it has nothing to show.
            Log.e(tag, "Error", e);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveLogsAndShowResult();
                }
            }
        }
    }

    /**
     * This method will read the logs and
     * display them in the text view of the activity
     */
    private void displayLogs() {
        try {

            // Each call runs logcat again, so changing either spinner reloads the output.
            textLastActivity.setText(getLogContent());

            linearLayout.invalidate();
            tableLayout.invalidate();

            linearLayout.requestLayout();
            tableLayout.requestLayout();

        } catch (Exception e) {
            Log.e(tag, "Error", e);
        }
    }

    private String getLogContent() {
        // For example, "Warning" gives "W".
        String level = logLevel.getSelectedItem().toString().substring(0, 1);
        int numOfLines = Integer.parseInt(this.numOfLines.getSelectedItem().toString());

        return LogUtils.getLogs(tag, level, numOfLines);
    }

    /**
     * Saves logs and displays a message with the result
     */
    private void saveLogsAndShowResult() {
        // Logs are read again at save time, so the file may hold lines newer than those on screen.
        LogUtils.saveLogsAndShowResult(ShowLogs.this, tag, logFileName, getLogContent());
    }
}
