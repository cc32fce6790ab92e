package com.bribetor.calreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import calreza.MainController;

/** Starts the app as the launcher does and drives it as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected ActivityController<Startup> startup;

    @Before
    public void debuggableBuild() {
        app = RuntimeEnvironment.getApplication();
        // A debug build keeps the splash for half a second instead of two.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Quick replies: Medita at depth 1 and no minimum move time.
        prefs().edit().putInt(Constants.PREF_STRENGTH_BLACK, 1).putInt(Constants.PREF_STRENGTH_WHITE, 1)
                .putBoolean(Constants.PREF_MIN_MOVE_TIME, false).apply();
    }

    @After
    public void closeApp() {
        if (startup != null) {
            startup.pause().stop().destroy();
            startup = null;
        }
        MainController.getInstance().shutdown();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.PREFERENCES, 0);
    }

    protected Startup launch() throws Exception {
        startup = Start.launch();
        return startup.get();
    }

    protected MainController controller() {
        return MainController.getInstance();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Start.waitFor(condition, 60000);
    }

    /** Waits until the game has that many moves and waits for the human */
    protected void waitForMoves(int moves) throws InterruptedException {
        waitFor(() -> controller().getGameHistory().size() == moves && controller().isWaitingForHumanMove());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the centre of a square as the board is shown, file and rank from 0 ("a1" is 0, 0 with White playing up). */
    protected void tap(int file, int rank) {
        BoardView board = boardView();
        double size = Math.min(board.getWidth(), board.getHeight());
        float x = (float) (size / 12.0 + (file + 0.5) * size / 9.4);
        float y = (float) (size - size / 5.45 - rank * size / 9.6 + size / 19.2);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    /** Plays a move by two taps, as "e2e4" */
    protected void play(String move) {
        tap(move.charAt(0) - 'a', move.charAt(1) - '1');
        tap(move.charAt(2) - 'a', move.charAt(3) - '1');
    }

    protected String text(int id) {
        return ((android.widget.TextView) startup.get().findViewById(id)).getText().toString();
    }

    /** Restores a saved game, Human v Medita, from its move history */
    protected void restore(String history) throws Exception {
        controller().newGame("saved", "Human/Medita/1/1/0/Random opening/", history, calreza.Util.SAVE_FORMAT_VERSION);
    }

    protected BoardView boardView() {
        return (BoardView) ((android.widget.LinearLayout) startup.get().findViewById(R.id.mainLayout)).getChildAt(0);
    }
}
