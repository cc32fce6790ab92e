package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import calreza.MainController;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherLeadsToTheMainScreenWaitingForWhite() throws Exception {
        Startup screen = launch();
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
        File cache = new File(app.getCacheDir(), "openings.cache");
        assertTrue(cache.length() > 0);
        int openings = controller().getOpenings().getAllopenings().size();
        closeApp();

        ShadowToast.reset();
        launch();
        assertTrue(ShadowToast.showedToast("Loaded openings from cache"));
        assertFalse(ShadowToast.showedToast("Creating openings, this may take a while"));
        assertEquals(openings, MainController.getInstance().getOpenings().getAllopenings().size());
    }
}
