/*
 * Checks the first screen after launch. On a small round watch, every control in CONTROLS fits its
 * text, lies inside the circle and overlaps no other, and the defaults show Human v Medita, a
 * random opening and White to move. It also checks that the openings are built and cached on the
 * first start and loaded from that cache on the next.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import calreza.MainController;

public class LaunchTest extends AppTestCase {

    /** The views that the main screen's jobs use */
    private static final int[] CONTROLS = {R.id.textFeedback, R.id.textSideToMove, R.id.textLastMove, R.id.buttonNewGame,
            R.id.buttonUndoAllMoves, R.id.buttonUndo, R.id.buttonForward, R.id.buttonFastForward, R.id.buttonFlipBoard,
            R.id.textPlayerWhite, R.id.textPlayerBlack, R.id.textStrengthWhite, R.id.textStrengthBlack,
            R.id.sbStrengthWhite, R.id.sbStrengthBlack, R.id.textOpening, R.id.buttonOptions};

    /**
     * Native graphics mode lays the views out at the 227dp round size, so positions and heights
     * can be measured.
     */
    @Test
    @Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherLeadsToTheMainScreenWaitingForWhite() throws Exception {
        Startup screen = launch();
        // On the round watch each control holds its text, lies inside the circle and overlaps no other.
        float radius = screen.getWindow().getDecorView().getWidth() / 2f;
        List<Rect> placed = new ArrayList<>();
        for (int id : CONTROLS) {
            View view = screen.findViewById(id);
            String name = screen.getResources().getResourceEntryName(id);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            Rect bounds = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            // A text view must be at least one line tall; any other view must be at least one
            // pixel tall.
            int needed = view instanceof TextView ? ((TextView) view).getLineHeight() : 1;
            assertTrue(name + " " + bounds, view.getHeight() >= needed);
            // All four corners are tested; since a disc is convex, a rectangle with every corner
            // inside it lies wholly inside.
            for (int x : new int[] {bounds.left, bounds.right})
                for (int y : new int[] {bounds.top, bounds.bottom})
                    assertTrue(name + " " + bounds, Math.hypot(x - radius, y - radius) <= radius);
            // Each control is checked against all earlier ones, so every pair is compared once.
            for (Rect other : placed)
                assertFalse(name + " " + bounds + " " + other, Rect.intersects(bounds, other));
            placed.add(bounds);
        }

        assertEquals("Human", ((TextView) screen.findViewById(R.id.textPlayerWhite)).getText().toString());
        assertEquals("Medita", ((TextView) screen.findViewById(R.id.textPlayerBlack)).getText().toString());
        assertEquals("Random opening", ((TextView) screen.findViewById(R.id.textOpening)).getText().toString());
        assertEquals("WHITE to move", ((TextView) screen.findViewById(R.id.textSideToMove)).getText().toString());
        assertTrue(controller().isWaitingForHumanMove());
        assertTrue(controller().getGameHistory().isEmpty());
    }

    @Test
    public void openingsAreBuiltOnTheFirstStartAndReadFromTheCacheOnTheNext() throws Exception {
        launch();
        assertTrue(ShadowToast.showedToast("Creating openings, this may take a while"));
        // The first start writes a non-empty openings.cache into the cache directory.
        File cache = new File(app.getCacheDir(), "openings.cache");
        assertTrue(cache.length() > 0);
        int openings = controller().getOpenings().getAllopenings().size();
        // The app is closed and the toasts cleared, so the second launch must load openings again
        // and only its own toasts count.
        closeApp();

        ShadowToast.reset();
        launch();
        assertTrue(ShadowToast.showedToast("Loaded openings from cache"));
        assertFalse(ShadowToast.showedToast("Creating openings, this may take a while"));
        // The cache yields the same number of openings as the first build.
        assertEquals(openings, MainController.getInstance().getOpenings().getAllopenings().size());
    }
}
