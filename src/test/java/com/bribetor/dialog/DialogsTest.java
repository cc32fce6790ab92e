/*
 * Exercises the Dialogs helpers on a bare Robolectric activity, reading each shown dialog back
 * through ShadowAlertDialog. Alerts are checked for title, message and icon, exception alerts for
 * how the message is built, and prompts for what they pass to the caller's consumer on OK, on
 * Cancel and when that consumer throws. Button presses go through click, which drains the main
 * looper so the dialog's listeners and dismissal have run before anything is asserted.
 */
package com.bribetor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bribetor.androidutils.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * performClick leaves part of the dialog's handling queued on the main looper; idle runs it so
     * its effects are visible to the next assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always the most recently shown AlertDialog, so each call after a new display refers to the
     * new dialog.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertsShowTitleMessageAndIcon() {
        Dialogs.displayAlert("Title", "Message", activity, android.R.drawable.ic_dialog_alert);
        assertEquals("Title", shadowOf(latest()).getTitle().toString());
        assertEquals("Message", shadowOf(latest()).getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(latest()).getIconId());
        assertTrue(latest().isShowing());

        // The message is the exception's class name, and when the exception has a message it is
        // appended after a colon with no space.
        Dialogs.displayException("Failed", new IllegalStateException(), activity);
        assertEquals("java.lang.IllegalStateException", shadowOf(latest()).getMessage().toString());
        Dialogs.displayException("Failed", new IllegalStateException("bad"), activity);
        assertEquals("java.lang.IllegalStateException:bad", shadowOf(latest()).getMessage().toString());

        Dialogs.displayAlertAndCloseActivity("Bye", "Closing", activity);
        // Showing the alert does not close the activity; only pressing its positive button does.
        assertFalse(activity.isFinishing());
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textPromptHandsOnWhatWasTypedAndCancelHandsOnNothing() {
        List<String> entered = new ArrayList<>();
        Dialogs.promptUserForText(activity, "Tag", "Name?", entered::add);
        // The text prompt's own view is the EditText, so whatever is set on it reaches the
        // consumer when OK is pressed.
        AlertDialog prompt = latest();
        ((EditText) shadowOf(prompt).getView()).setText("Ann");
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Ann"), entered);

        Dialogs.promptUserForText(activity, "Tag", "Name?", entered::add);
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the list at its one earlier entry, so the consumer is not called at all,
        // not even with an empty string.
        assertEquals(1, entered.size());

        // A consumer that throws must not escape the click; the prompt still ends up dismissed.
        Dialogs.promptUserForText(activity, "Tag", "Name?", text -> { throw new IllegalStateException(); });
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(latest().isShowing());
    }

    @Test
    public void passwordPromptMasksUntilTheBoxIsCleared() {
        List<String> entered = new ArrayList<>();
        Dialogs.promptUserForPassword(activity, "Tag", "Password?", entered::add);
        AlertDialog prompt = latest();
        EditText input = shadowOf(prompt).getView().findViewById(R.id.inputPassword);
        CheckBox box = shadowOf(prompt).getView().findViewById(R.id.showPassword);
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // The box starts ticked with the input masked; each click toggles the input type between
        // the password variation and plain text.
        assertTrue(box.isChecked());
        assertEquals(masked, input.getInputType());
        box.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        box.performClick();
        assertEquals(masked, input.getInputType());
        input.setText("secret");
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("secret"), entered);
    }
}
