/*
 * Covers the openings list and PGN entry. Clicking the opening label starts ShowOpenings for a
 * result; the test builds that activity from the captured intent, chooses an opening and hands its
 * result back to the main screen. The main screen then starts a new game in that opening, marks
 * its next move on the board and plays it on Forward. EnterPgn is driven through its refusals to
 * two accepted entries, which then appear in the list and in the controller's openings.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import calreza.MainController;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpeningsScreenTest extends AppTestCase {

    @Test
    public void chosenOpeningStartsANewGameMarksItsNextMoveAndForwardPlaysIt() throws Exception {
        Startup screen = launch();
        screen.findViewById(R.id.textOpening).performClick();
        // The intent sent by the main screen is reused, so ShowOpenings gets its extras, and the
        // same request is later passed to receiveResult.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        ShowOpenings list = Robolectric.buildActivity(ShowOpenings.class, request).setup().get();
        ListView openings = list.findViewById(R.id.lvOpenings);
        assertEquals("Random opening", openings.getItemAtPosition(0));
        int petrov = 0;
        while (!"C42 Petrov's Defence".equals(openings.getItemAtPosition(petrov)))
            petrov++;
        // A long press offers Opening Info for an ECO opening.
        openings.measure(0, 0);
        openings.layout(0, 0, 400, 4000);
        openings.setSelection(petrov);
        openings.layout(0, 0, 400, 4000);
        openings.showContextMenuForChild(openings.getChildAt(petrov - openings.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
            actions.append(((android.view.MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle()).append(';');
        // The context menu offers three actions; Opening Info at index 1 opens a web page for the
        // ECO code C42.
        assertEquals("Select Opening;Opening Info;Google Search;", actions.toString());
        shadowOf(menu).clickOnItem(1);
        assertEquals("http://www.chessgames.com/perl/chessopening?eco=C42", shadowOf(list).getNextStartedActivity().getDataString());
        // Choosing the item finishes the list, and its result intent is delivered to the main
        // screen as the framework would do.
        openings.performItemClick(null, petrov, petrov);
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals("C42 Petrov's Defence", ((TextView) screen.findViewById(R.id.textOpening)).getText().toString());
        assertEquals("C42 Petrov's Defence", prefs().getString(Constants.PREF_OPENING, null));
        // The new game starts in the background, so the wait covers both the opening being set and
        // the turn returning to the human.
        waitFor(() -> controller().isWaitingForHumanMove() && "C42 Petrov's Defence".equals(controller().getOpening()));
        assertEquals("e2e4", controller().getNextMoveInOpening().toAlgebraicNotation());
        // The red circle marks e2 and e4 at their squares' top-left corners.
        BoardView board = boardView();
        Bitmap picture = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(picture));
        double size = Math.min(board.getWidth(), board.getHeight());
        // This is tap's formula without the half-square terms, which gives the top-left corner of
        // file 4, plus 7 pixels; the two y values do the same for ranks 1 and 3.
        int x = (int) (size / 12.0 + 4 * size / 9.4) + 7;
        assertEquals(Color.rgb(220, 0, 0), picture.getPixel(x, (int) (size - size / 5.45 - size / 9.6) + 7));
        assertEquals(Color.rgb(220, 0, 0), picture.getPixel(x, (int) (size - size / 5.45 - 3 * size / 9.6) + 7));

        screen.findViewById(R.id.buttonForward).performClick();
        // After Forward plays e2e4, Black answers e7e5, which follows Petrov's line.
        waitFor(() -> controller().getGameHistory().size() == 2 && controller().isWaitingForHumanMove());
        assertEquals("e2e4", controller().getGameHistory().get(0).toAlgebraicNotation());
        assertEquals("e7e5", controller().getGameHistory().get(1).toAlgebraicNotation());
    }

    @Test
    public void enterPgnAddsOpeningsAndRefusesIncompleteInput() throws Exception {
        launch();
        EnterPgn enter = Robolectric.buildActivity(EnterPgn.class).setup().get();
        EditText description = enter.findViewById(R.id.editDescription);
        EditText notation = enter.findViewById(R.id.editNotation);
        Button ok = enter.findViewById(R.id.buttonOk);

        // Each refusal shows a dialog and keeps the activity open: empty notation, then notation
        // without a description, then an illegal move named in quotes.
        ok.performClick();
        assertEquals("Error parsing PGN: Please enter notation e.g. 1. e4 e5 2. Nf3 Nc6, or a PGN",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        notation.setText("1. e4 e5 2. Nf3 Nc6");
        ok.performClick();
        assertEquals("Please enter a description, or a PGN with full details",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        description.setText("My line");
        notation.setText("1. e4 e5 2. Ke3");
        ok.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("'Ke3'"));
        assertFalse(enter.isFinishing());

        // Legal notation with a description finishes the activity and returns the description in
        // the result.
        notation.setText("1. e4 e5 2. Nf3 Nc6");
        ok.performClick();
        assertTrue(enter.isFinishing());
        assertEquals("My line", shadowOf(enter).getResultIntent().getStringExtra(EnterPgn.DESCRIPTION));

        // A second EnterPgn gets a full PGN with no description typed; the description is built
        // from the White and Black tags.
        EnterPgn pgn = Robolectric.buildActivity(EnterPgn.class).setup().get();
        ((EditText) pgn.findViewById(R.id.editNotation)).setText(
                "[Event \"Club\"] [White \"Ann\"] [Black \"Bob\"] [Result \"1-0\"]\n1. d4 {solid} d5 2. c4 1-0");
        pgn.findViewById(R.id.buttonOk).performClick();
        assertEquals("Ann v Bob", shadowOf(pgn).getResultIntent().getStringExtra(EnterPgn.DESCRIPTION));

        // ShowOpenings opened with SELECTED_OPENING shows the saved lines; the count of 2 expects
        // each name once.
        Intent request = new Intent().putExtra(BaseShowOpenings.SELECTED_OPENING, "My line");
        ListView list = Robolectric.buildActivity(ShowOpenings.class, request).setup().get().findViewById(R.id.lvOpenings);
        int listed = 0;
        for (int i = 0; i < list.getCount(); i++)
            if ("My line".equals(list.getItemAtPosition(i)) || "Ann v Bob".equals(list.getItemAtPosition(i)))
                listed++;
        assertEquals(2, listed);
        // The comment and the result are not moves.
        assertEquals(3, MainController.getInstance().getOpenings().getAllopenings().get("Ann v Bob").getMoves().size());
    }
}
