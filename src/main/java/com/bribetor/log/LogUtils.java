package com.bribetor.log;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bribetor.dialog.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogUtils {

    /**
     * This method returns the lines from the logcat output containing a specific pTag
     * and filtered by a pLevel
     *
     * @param pTag      the name of the pTag
     * @param pLevel    the pLevel of the log message (i.e. I for info)
     * @param pNumLines number of lines
     * @return The last lines separated by newlines, or the error message if reading fails
     */
    public static String getLogs(String pTag, String pLevel, int pNumLines) {
        try {
            // -d dumps the buffer and exits, so readLine reaches end of output. -s silences every
            // tag except pTag at pLevel or above. -v time prefixes each message with "MM-DD
            // HH:MM:SS.mmm L/tag( pid): ".
            String cmd = String.format("logcat -d -s %s:%s -v time", pTag, pLevel);
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            List<String> lines = new ArrayList<String>();
            while ((line = bufferedReader.readLine()) != null) {
                // Find index of tag and close parenthesis
                int tagIndex = line.indexOf("/" + pTag);
                if (tagIndex > -1) {
                    int endParen = line.indexOf(")", tagIndex);
                    try {
                        // Drop the leading date and the "/tag( pid): " part of the line
                        line = line.substring(6, tagIndex) + line.substring(endParen + 2);
                    } catch (StringIndexOutOfBoundsException e) {
                        // Keep the line unchanged
                    }
                }

                // Add to the list
                lines.add(line);
            }
            bufferedReader.close();
            process.destroy();

            StringBuilder ret = new StringBuilder();
            // Keeps only the last pNumLines lines. With 120 lines and pNumLines 50, indexes 70 to
            // 119 are returned; with fewer lines than requested, all of them are returned.
            int start = Math.max(0, lines.size() - pNumLines);
            for (int i = 0; i < pNumLines; i++) {
                // Check if we've read all the lines
                int idx = start + i;
                if (idx >= lines.size()) {
                    break;
                }
                ret.append(lines.get(idx));
                ret.append("\n");
            }

            return ret.toString();
        } catch (Exception e) {
            Log.e(pTag, "Error", e);

            // The error text comes back in place of logs and can be null; callers cannot tell it
            // from log output.
            return e.getMessage();
        }
    }

    /**
     * Saves logs to directory returned by getLogDirectory().  Method will return the full path of the file created
     * or throw an exception
     *
     * @param pLogFileName File name (i.e. ClamAVService)
     * @param pContent       Logs
     * @return Full path of file saved
     * @throws IOException Exception thrown if an error occurs
     */
    public static String saveLogs(final String pLogFileName, final String pContent) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String dateStr = dateFormat.format(date);
        // The name is lowercased and every ".log" is removed before the timestamp is added, so
        // "ClamAV.log" becomes "clamav_yyyyMMdd_HHmmss.log". Two saves within the same second
        // write the same path, and the later one replaces the earlier.
        String baseName = pLogFileName.toLowerCase().replace(".log", "");
        String file = getLogDirectory() + "/" + baseName + "_" + dateStr + ".log";
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset.
            fileOutputStream.write(pContent.getBytes());
        } finally {
            fileOutputStream.close();
        }

        return file;
    }

    /**
     * Saves logs to directory returned by getLogDirectory() and pops up a dialog with the result.
     *
     * @param pActivity Activity for the dialog box
     * @param pTag      Error tag (for Log.e)
     * @param pContent  Content to save to log file
     */
    public static void saveLogsAndShowResult(Activity pActivity, String pTag, String pLogFileName, String pContent) {
        try {
            final String tmpFile = saveLogs(pLogFileName, pContent);
            Dialogs.displayAlert("Success", "Logs saved to " + tmpFile, pActivity);
        } catch (Exception e) {
            Log.e(pTag, "Error saving logs", e);
            Dialogs.displayException("Error saving logs", e, pActivity);
        }
    }

    /**
     * Returns the path (directory) to save the logs
     * @return Path (directory) to save log file to
     */
    public static String getLogDirectory() {
        String ret;
        // KITKAT and later use the public Documents folder; earlier releases use the external
        // storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        } else {
            ret = Environment.getExternalStorageDirectory().toString();
        }


            File dir = new File(ret);
            // The mkdirs result is ignored. If the directory cannot be made, the FileOutputStream
            // in saveLogs throws.
            dir.mkdirs();


        return ret;
    }
}
