/*
 * Plays through the main screen with taps and button clicks against Medita at depth 1. It covers
 * move entry, the engine's reply and status strip, check, mate and stalemate, a new game, undo and
 * replay, board flipping, strength and player choice. restore() loads a move history in the app's
 * saved format, so positions are reached without playing them out. Each step then waits until the
 * controller holds the expected number of moves and is waiting for the human.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTestCase {
    /** 1. f3 e5 2. g4 Qh4# */
    private static final String FOOLS_MATE = "P5152/P4644/P6163/Q3773/";
    /** 1. e4 f6 2. d4 g5, White mates with Qh5 */
    private static final String BEFORE_MATE = "P4143/P5655/P3133/P6664/";
    /** Loyd's ten-move stalemate, Black to move */
    private static final String STALEMATE = "P4142/P0604/Q3074/R0705/Q7404/P7674/P7173/R0575/Q0426/P5655/"
            + "Q2636/K4756/Q3616/Q3732/Q1617/Q3276/Q1727/K5665/Q2745/";

    @Test
    public void tapsSelectAPieceAndMoveItOnlyToALegalSquare() throws Exception {
        launch();
        // A tap on an illegal target must not leave e2 selected; otherwise the next pair's tap on
        // e4 would complete e2e4, and the history would not stay empty.
        play("e2e5");
        play("e3e4");
        assertTrue(controller().getGameHistory().isEmpty());
        play("e2e4");
        // Two moves: White's e2e4 and Medita's reply.
        waitForMoves(2);
        assertEquals("e2e4", controller().getGameHistory().get(0).toAlgebraicNotation());
    }

    @Test
    public void theEngineRepliesAndTheStatusStripShowsIt() throws Exception {
        // Move notification and debug info are on, so a reply vibrates and the feedback line shows
        // search data such as "Moves=".
        prefs().edit().putBoolean(Constants.PREF_NOTIFY_MOVE, true).putBoolean(Constants.PREF_SHOW_DEBUG_INFO, true).apply();
        launch();
        // Out of the book and past the random first moves, so Medita searches.
        restore(BEFORE_MATE);
        waitForMoves(4);
        play("b1c3");
        waitForMoves(6);
        assertEquals("WHITE to move", text(R.id.textSideToMove));
        // Index 5 is Black's reply to b1c3, the sixth ply of the game.
        assertEquals("Last move:" + controller().getGameHistory().get(5).getMoveDescription(), text(R.id.textLastMove));
        assertTrue(text(R.id.textFeedback), text(R.id.textFeedback).contains("Moves="));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void mateAndStalemateEndTheGame() throws Exception {
        prefs().edit().putBoolean(Constants.PREF_NOTIFY_GAME_OVER, true).apply();
        launch();
        // This history differs from FOOLS_MATE only in its third entry, so the same closing queen
        // move gives check and not mate, as the "+" suffix and the Check toast show.
        restore("P5152/P4644/P0102/Q3773/");
        waitForMoves(4);
        assertEquals("Last move:Q D8-H4 +", text(R.id.textLastMove));
        assertTrue(ShadowToast.showedToast("Check"));

        // Restoring replaces the running game; the human playing White is mated, so feedback reads
        // "You lose!" and the last move ends in " #".
        restore(FOOLS_MATE);
        waitFor(() -> "You lose!".equals(text(R.id.textFeedback)));
        assertTrue(text(R.id.textLastMove).endsWith(" #"));
        assertTrue(ShadowToast.showedToast("You lose!"));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Not the human's turn: taps do nothing.
        play("e2e4");
        assertEquals(4, controller().getGameHistory().size());

        restore(BEFORE_MATE);
        waitForMoves(4);
        // Qh5 mates, so no Black reply follows and the history stops at five moves.
        play("d1h5");
        waitFor(() -> "You win!".equals(text(R.id.textFeedback)));
        assertEquals(5, controller().getGameHistory().size());

        restore(STALEMATE);
        // Nineteen plies leave Black with no legal move; feedback reads Stalemate and the last
        // move is marked " $".
        waitFor(() -> "Stalemate".equals(text(R.id.textFeedback)));
        assertTrue(text(R.id.textLastMove).endsWith(" $"));
        assertEquals(19, controller().getGameHistory().size());
    }

    @Test
    public void newGameAsksFirstThenGivesAFreshBoard() throws Exception {
        Startup screen = launch();
        play("e2e4");
        waitForMoves(2);
        // With moves on the board, New Game first asks for confirmation and names the pairing it
        // will start.
        screen.findViewById(R.id.buttonNewGame).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game in progress.  Start new game: Human v Medita?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMoves(0);
        // 32 pieces means the new game starts from the full initial position.
        assertEquals(32, controller().getBoard().getPieces().size());
    }

    @Test
    public void undoAndForwardStepThroughTheGame() throws Exception {
        Startup screen = launch();
        // On an empty game each navigation button only reports by toast and changes nothing.
        screen.findViewById(R.id.buttonUndo).performClick();
        assertEquals("No previous move", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonUndoAllMoves).performClick();
        assertEquals("No previous moves", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonForward).performClick();
        assertEquals("There are no undone moves to replay, and no opening selected", ShadowToast.getTextOfLatestToast());

        play("e2e4");
        waitForMoves(2);
        play("d2d4");
        waitForMoves(4);
        // Black's reply is kept before undo; undo takes back both plies to the human's turn, and
        // forward must restore that same reply.
        String reply = controller().getGameHistory().get(3).toAlgebraicNotation();
        screen.findViewById(R.id.buttonUndo).performClick();
        waitForMoves(2);
        screen.findViewById(R.id.buttonForward).performClick();
        waitForMoves(4);
        assertEquals(reply, controller().getGameHistory().get(3).toAlgebraicNotation());
        screen.findViewById(R.id.buttonUndoAllMoves).performClick();
        waitForMoves(0);
        // Fast forward replays every undone ply, four here, after undo-all cleared them.
        screen.findViewById(R.id.buttonFastForward).performClick();
        waitForMoves(4);
        assertEquals("d2d4", controller().getGameHistory().get(2).toAlgebraicNotation());
    }

    @Test
    public void flippedBoardIsSavedAndAppliedAtTheNextStart() throws Exception {
        Startup screen = launch();
        screen.findViewById(R.id.buttonFlipBoard).performClick();
        // Child 2 of the main layout is the control panel; its orientation flag turns false at
        // once, and the choice is saved.
        assertFalse(((BaseControlPanelView) ((android.view.ViewGroup) screen.findViewById(R.id.mainLayout)).getChildAt(2)).isWhitePlayingUp());
        assertTrue(prefs().getBoolean(Constants.PREF_FLIP_BOARD, false));
        // Closing shuts the controller down, so the second launch starts from the saved flag.
        closeApp();

        launch();
        // Black plays up: e2 is shown where d7 would be.
        play("d7d5");
        waitForMoves(2);
        assertEquals("e2e4", controller().getGameHistory().get(0).toAlgebraicNotation());
    }

    @Test
    public void seekBarSetsAndSavesTheEngineStrength() throws Exception {
        Startup screen = launch();
        SeekBar black = screen.findViewById(R.id.sbStrengthBlack);
        // The seek bar's maximum equals Medita's maximum strength, so progress maps one to one
        // onto strength.
        assertEquals(controller().getEngines().get("Medita").getMaxStrength(), black.getMax());
        // Progress 5 sent through the listener updates the controller, the saved preference and
        // the label together.
        shadowOf(black).getOnSeekBarChangeListener().onProgressChanged(black, 5, true);
        assertEquals(5, controller().getStrengthBlack());
        assertEquals(5, prefs().getInt(Constants.PREF_STRENGTH_BLACK, 0));
        assertEquals("Strength 5", text(R.id.textStrengthBlack));
    }

    @Test
    public void playersAreChosenSavedAndOfferANewGame() throws Exception {
        Startup screen = launch();
        play("e2e4");
        waitForMoves(2);
        screen.findViewById(R.id.textPlayerBlack).performClick();
        AlertDialog players = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(players).getItems();
        assertEquals("Human", items[0].toString());
        int human = 0;
        shadowOf(players).clickOnItem(human);
        idle();
        assertEquals("Human", controller().getPlayerBlack());
        assertEquals("Human", prefs().getString(Constants.PREF_PLAYER_BLACK, null));
        // Changing a player during a game offers a new game at once, naming the new pairing.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertEquals("Game in progress.  Start new game: Human v Human?", shadowOf(offer).getMessage().toString());
    }
}
