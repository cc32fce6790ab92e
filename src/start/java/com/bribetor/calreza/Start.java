/*
 * Launches the app under Robolectric on a round watch screen configuration, as the device launcher
 * would. main hands the class to JUnitCore, and the start test uses launch to pass from the
 * launcher activity to the Startup activity. It then prints the text of the player, strength,
 * opening and status views and renders the whole window into a PNG clipped to a circle. launch and
 * waitFor are public static helpers; waitFor drives the main looper by hand, which is how work
 * posted to the main thread moves forward here. The process exit code is 0 only when the run
 * reports success.
 */
package com.bribetor.calreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import calreza.MainController;

/**
 * Starts the app in Robolectric as the watch's launcher would, prints what the main screen shows
 * and writes a picture of it to target/start-screen.png. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs the test class in-process rather than under a build's test phase; every failure's stack
     * trace goes to stderr and the exit code carries the result, so a calling build step fails
     * when the run fails.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Hidden views print as "-" rather than stale text, so the output shows only what a user could
     * see.
     */
    @Test
    public void start() throws Exception {
        ActivityController<Startup> startup = launch();
        Activity activity = startup.get();
        System.out.println("Medita Chess is running");
        System.out.println("Players:  " + text(activity, R.id.textPlayerWhite) + " v " + text(activity, R.id.textPlayerBlack));
        System.out.println("Strength: " + text(activity, R.id.textStrengthWhite) + " / " + text(activity, R.id.textStrengthBlack));
        System.out.println("Opening:  " + text(activity, R.id.textOpening));
        System.out.println("Status:   " + text(activity, R.id.textSideToMove));

        // The decor view spans the whole window, so its laid-out width and height set the picture
        // size.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painting black first and then clipping to the largest centred circle (radius half the
        // smaller side) leaves the corners outside a round face black, as the watch would show
        // them.
        canvas.drawColor(Color.BLACK);
        Path round = new Path();
        round.addCircle(root.getWidth() / 2f, root.getHeight() / 2f, Math.min(root.getWidth(), root.getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(round);
        root.draw(canvas);
        // A relative path resolves against the working directory; if the target directory does not
        // exist, the FileOutputStream constructor throws and the test fails.
        File picture = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:  " + picture.getAbsolutePath());
        // Tears the activity down in lifecycle order, pause then stop then destroy.
        startup.pause().stop().destroy();
    }

    /**
     * Starts the launcher activity, lets the splash hand over to the main screen and waits until
     * the game waits for White's move.
     */
    public static ActivityController<Startup> launch() throws Exception {
        // The package manager's launch intent names the launcher activity, which is loaded by
        // class name; setup runs it through create, start and resume.
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        // The splash is expected to finish itself once it hands over; the wait allows up to 30
        // seconds of looper time.
        waitFor(splash::isFinishing, 30000);
        // Robolectric records, rather than performs, the activity the splash started, so that
        // recorded intent is used to build Startup with the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<Startup> startup = Robolectric.buildActivity(Startup.class, next).setup();
        // Ready means the shared MainController instance reports that it is waiting for a human
        // move, i.e. the game is set up and no engine is thinking.
        waitFor(() -> MainController.getInstance().isWaitingForHumanMove(), 30000);
        return startup;
    }

    /** Runs the main looper until the condition holds, failing after the timeout */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is read before the looper is idled, so even on success the pending
        // main-thread tasks run once more before returning.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return;
            }
            // The deadline is checked only after a false reading, so a condition that holds at the
            // deadline still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // A short sleep lets background threads, such as an engine search, make progress
            // between polls.
            Thread.sleep(20);
        }
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }
}
