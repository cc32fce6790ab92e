package com.bribetor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bribetor.androidutils.R;

import java.util.function.Consumer;

public class Dialogs {

    /**
     * Displays an alert dialog
     *
     * @param pTitle   Title
     * @param pMsg     Message
     * @param pContext Context
     */
    public static void displayAlert(String pTitle, String pMsg, Context pContext) {
        // -1 stands for "no icon"; the four-argument overload skips setIcon for it.
        displayAlert(pTitle, pMsg, pContext, -1);
    }

    /**
     * Displays an alert dialog
     *
     * @param pTitle   Title
     * @param pMsg     Message
     * @param pContext Context
     * @param pIcon    Icon (i.e. R.drawable.error_icon)
     */
    public static void displayAlert(String pTitle, String pMsg, Context pContext, int pIcon) {
        AlertDialog alertDialog = new AlertDialog.Builder(pContext).create();
        alertDialog.setTitle(pTitle);
        alertDialog.setMessage(pMsg);
        // The listener does nothing, so tapping OK only dismisses the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (pIcon != -1) {
            alertDialog.setIcon(pIcon);
        }
        alertDialog.show();
    }

    /**
     * Displays an alert dialog for an exception
     *
     * @param pTitle   Title
     * @param e        Exception
     * @param pContext Context
     */
    public static void displayException(String pTitle, Exception e, Context pContext) {
        // With a null message only the class name is shown, so the text never ends in ":null".
        if (e.getMessage() == null) {
            displayAlert(pTitle, e.getClass().getName(), pContext);
        } else {
            displayAlert(pTitle, e.getClass().getName() + ":" + e.getMessage(), pContext);
        }
    }

    /**
     * Displays an alert dialog and closes the activity (finish())
     *
     * @param pTitle    Title
     * @param pMsg      Message
     * @param pActivity Activity
     */
    public static void displayAlertAndCloseActivity(String pTitle, String pMsg, final Activity pActivity) {
        AlertDialog alertDialog = new AlertDialog.Builder(pActivity).create();
        alertDialog.setTitle(pTitle);
        alertDialog.setMessage(pMsg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finish() runs only when OK is tapped; dismissing the dialog with Back leaves the
                // activity open.
                pActivity.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Prompts user for text
     *
     * @param pContext  Context
     * @param pTag      Tag (i.e. Log.e(pTag,...)
     * @param pTitle    Title
     * @param pCallBack  Method to call with text is entered by the user
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void promptUserForText(Context pContext, String pTag, String pTitle, final Consumer<String> pCallBack) {
        AlertDialog.Builder alert = new AlertDialog.Builder(pContext);
        alert.setTitle(pTitle);

        final EditText input = new EditText(pContext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Focus and the forced soft keyboard are requested before the dialog is shown, so the
        // keyboard is up as soon as it appears.
        input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        alert.setView(input);
        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String value = input.getText().toString();
            // Exceptions thrown by the callback are logged under pTag and not rethrown; the dialog
            // still closes.
            try {
                pCallBack.accept(value);
            } catch (Exception e) {
                Log.e(pTag, "Error in callback", e);
            }
        });

        // Cancel never calls pCallBack.
        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    /**
     * Prompts user for password
     *
     * @param pContext  Context
     * @param pTag      Tag (i.e. Log.e(pTag,...)
     * @param pTitle    Title
     * @param pCallBack  Method to call with text is entered by the user
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void promptUserForPassword(final Context pContext, String pTag, String pTitle, final Consumer<String> pCallBack) {
        AlertDialog.Builder alert = new AlertDialog.Builder(pContext);
        alert.setTitle(pTitle);

        LayoutInflater inflater = LayoutInflater.from(pContext);
        View textEntryView = inflater.inflate(R.layout.password_prompt, null);
        final EditText input = textEntryView.findViewById(R.id.inputPassword);
        final CheckBox checkBox = textEntryView.findViewById(R.id.showPassword);
        // Checked means masked; unchecked shows the text plainly. The box is checked before the
        // listener is attached, so the listener does not run for this call.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                input.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        alert.setView(textEntryView);
        // Sets the masked type directly to match the initial checked state, because the listener
        // did not fire for setChecked above.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String value = input.getText().toString();
            try {
                pCallBack.accept(value);
            } catch (Exception e) {
                Log.e(pTag, "Error in callback", e);
            }
        });

        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

}
