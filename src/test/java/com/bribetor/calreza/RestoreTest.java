/*
 * Checks that a game written out as FEN, settings and move history comes back through
 * MainController.newGame with the same FEN and PGN, its captures and its castling, and that undo
 * then reverses the castling. It also restores a game with no moves, which must show no error, and
 * a history with an unreadable entry, which must report one in the feedback line.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import calreza.Board;
import calreza.pieces.King;
import calreza.pieces.Rook;

public class RestoreTest extends AppTestCase {

    @Test
    public void aSavedGameIsRestoredWithItsCapturesAndCastling() throws Exception {
        // Black is a human, so every listed move is entered by taps and the game is fixed.
        prefs().edit().putString(Constants.PREF_PLAYER_BLACK, "Human").apply();
        Startup screen = launch();
        // The line holds two captures and White's short castling, which the restored board must
        // reproduce.
        String[] moves = {"e2e4", "d7d5", "e4d5", "g8f6", "g1f3", "f6d5", "f1c4", "e7e6", "e1g1"};
        for (int i = 0; i < moves.length; i++) {
            play(moves[i]);
            waitForMoves(i + 1);
        }
        String fen = controller().getFEN();
        String pgn = controller().getPGN();
        String settings = controller().getExtraGameInfo();
        String history = controller().getGameHistoryAsText();
        assertTrue(pgn, pgn.endsWith("1. e4 d5 2. exd5 Nf6 3. Nf3 Nxd5 4. Bc4 e6 5. O-O"));

        screen.findViewById(R.id.buttonNewGame).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMoves(0);

        controller().newGame(fen, settings, history, calreza.Util.SAVE_FORMAT_VERSION);
        waitForMoves(9);
        assertEquals(fen, controller().getFEN());
        assertEquals(pgn, controller().getPGN());
        assertEquals("BLACK to move", text(R.id.textSideToMove));
        Board board = controller().getBoard();
        // Two captured pawns leave 30 pieces; the rook at (5, 0) and the king at (6, 0) are f1 and
        // g1 after castling.
        assertEquals(30, board.getPieces().size());
        assertTrue(board.getPieceAt(5, 0) instanceof Rook && board.getPieceAt(6, 0) instanceof King);

        // Undoing the castling returns the rook and king to h1 and e1 and gives the turn back to
        // White.
        screen.findViewById(R.id.buttonUndo).performClick();
        waitForMoves(8);
        assertTrue(board.getPieceAt(7, 0) instanceof Rook && board.getPieceAt(4, 0) instanceof King);
        assertEquals("WHITE to move", text(R.id.textSideToMove));
    }

    @Test
    public void aGameSavedBeforeItsFirstMoveRestoresWithoutErrorAndABrokenHistoryReportsOne() throws Exception {
        launch();
        String history = controller().getGameHistoryAsText();
        // The game is restored from its state before any move, and the feedback line must not
        // start with "Error".
        controller().newGame(controller().getFEN(), controller().getExtraGameInfo(), history, calreza.Util.SAVE_FORMAT_VERSION);
        waitForMoves(0);
        assertFalse(text(R.id.textFeedback), text(R.id.textFeedback).startsWith("Error"));

        // The entry "X" is not a move, so the restore reports an error while loading the history.
        restore("P4143/X/");
        waitFor(() -> text(R.id.textFeedback).startsWith("Error loading move history"));
    }
}
