/*
 * Drives external UCI engines through the app. The players dialog lists bundled engines and
 * engines found in installed engine apps, a chosen engine replies on the board, and its strength
 * turns into a movetime in the commands logged under the Medita tag. EngineAppProvider plays the
 * installed app's content provider, players() reads the dialog entries, and engineReply() makes
 * White moves until a Black reply carries engine details. Unless a test changes the player first,
 * AppTestCase's preferences leave Black as Medita at depth 1.
 */
package com.bribetor.calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.SeekBar;

import com.kalab.chess.enginesupport.ChessEngineResolver;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import calreza.AbortSearchIndicator;
import calreza.Board;
import calreza.Engine;
import calreza.Move;
import calreza.Side;

public class EngineTest extends AppTestCase {

    /** An installed engine app's provider, serving the Stockfish stand-in as its engine file. */
    public static class EngineAppProvider extends ContentProvider {
        /**
         * Returns the same local file for every URI and mode, opened read-only; the third test
         * expects it to end up executable in the app's files directory under the declared file
         * name.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File("stubs/assets/stockfish-10-armv7"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile serves data; the other provider methods return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens Black's player dialog by clicking the player label and returns its entries in order,
     * so indexOf gives the position to click; the dialog stays available as the latest alert
     * dialog.
     */
    private List<String> players(Startup screen) {
        screen.findViewById(R.id.textPlayerBlack).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].toString();
        return Arrays.asList(names);
    }

    /** Plays White's first legal move by taps until Black's reply came from the engine */
    private Move engineReply() throws InterruptedException {
        // Each round adds one White move and Black's answer, so six rounds cover up to twelve
        // plies; a reply without details does not count as an engine answer, and the loop plays
        // on.
        for (int moves = 0; moves < 12; moves += 2) {
            Move white = controller().getBoard().getPossibleMoves(Side.WHITE).get(0);
            tap(white.getFromX(), white.getFromY());
            tap(white.getToX(), white.getToY());
            // A final copy of the count is needed because the lambda cannot capture the changing
            // loop variable; after move number made, Black's reply sits at index made - 1, which
            // is 1 when made is 2.
            int made = moves + 2;
            waitFor(() -> controller().getGameHistory().size() == made && controller().isWaitingForHumanMove());
            Move reply = controller().getGameHistory().get(made - 1);
            if (reply.getDetails() != null)
                return reply;
        }
        throw new AssertionError("The engine was never asked");
    }

    @Test
    public void aBundledEngineChosenInThePlayersDialogAnswersWithALegalMove() throws Exception {
        Startup screen = launch();
        List<String> players = players(screen);
        assertTrue(players.containsAll(Arrays.asList("Human", "Medita", "Stockfish", "Ethereal", "RobboLito")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(players.indexOf("Stockfish"));
        idle();
        assertEquals("Stockfish", controller().getPlayerBlack());
        // Its seek bar to the left end: a search of 0 ms still answers.
        SeekBar strength = screen.findViewById(R.id.sbStrengthBlack);
        // Calling the listener directly with fromUser true runs the app's strength handler as a
        // drag would; the log check below shows that progress 0 becomes movetime 0.
        shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 0, true);

        Move reply = engineReply();
        assertTrue(ShadowLog.getLogsForTag("Medita").stream().anyMatch(item -> item.msg.equals("Sending command: go movetime 0")));
        // The reply's details must begin with the move's own notation, so they describe this
        // search and not an earlier one.
        assertTrue(reply.getDetails(), reply.getDetails().startsWith(reply.toAlgebraicNotation()));
        // The piece now on the target square has the moved piece's class, so the reply was applied
        // to the controller's board.
        assertEquals(reply.getPiece().getClass(), controller().getBoard().getPieceAt(reply.getToX(), reply.getToY()).getClass());
        // After Stockfish has run, its executable sits in the files directory with execute
        // permission.
        assertTrue(new File(app.getFilesDir(), StockfishProcessManager.EXECUTABLE).canExecute());
    }

    @Test
    public void theStrengthIsClampedToTheEnginesRange() throws Exception {
        // Ethereal as Black with strength 0 is saved before launch; the logged movetime of 1000
        // shows the app moved 0 into Ethereal's range instead of sending it.
        prefs().edit().putString(Constants.PREF_PLAYER_BLACK, "Ethereal").putInt(Constants.PREF_STRENGTH_BLACK, 0).apply();
        launch();
        engineReply();
        assertTrue(ShadowLog.getLogsForTag("Medita").stream().anyMatch(item -> item.msg.equals("Sending command: go movetime 1000")));
    }

    @Test
    public void anInstalledEngineAppIsListedAndAnswersAPosition() throws Exception {
        // A resolver entry for the engine intent, carrying the metadata ChessEngineResolver reads:
        // a display name, the file name to store the engine under, and the provider authority to
        // fetch it from.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.engines";
        info.activityInfo.name = "EngineActivity";
        info.activityInfo.metaData = new Bundle();
        info.activityInfo.metaData.putString(ChessEngineResolver.META_NAME, "Stockfish 16 app");
        info.activityInfo.metaData.putString(ChessEngineResolver.META_FILE_NAME, "stockfish16");
        info.activityInfo.metaData.putString(ChessEngineResolver.META_AUTHORITY, "com.example.engines.provider");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ChessEngineResolver.ACTION_ENGINE), info);
        // The provider is created under the declared authority before launch, so the app can open
        // the engine file through it.
        Robolectric.buildContentProvider(EngineAppProvider.class).create("com.example.engines.provider");

        Startup screen = launch();
        List<String> players = players(screen);
        assertTrue(players.contains("Stockfish 16 app"));
        // With the installed engine present, the bundled "Stockfish" entry is absent from the
        // list.
        assertFalse(players.contains("Stockfish"));

        // The engine is driven directly, outside the game: strength 1, then a restart, before
        // asking for a move.
        Engine engine = controller().getEngines().get("Stockfish 16 app");
        engine.setStrength(1);
        engine.restart();
        assertTrue(new File(app.getFilesDir(), "stockfish16").canExecute());
        Board board = new Board();
        // Each empty square is written as its own "1" instead of being counted, and the board
        // parser reads this form.
        board.initialise("111111k1/11111ppp/11111111/11111111/11111111/11111111/11111111/R11111K1 w - - 0 1");
        Move move = engine.getBestMove(Side.WHITE, board, java.util.Collections.emptyList(), new AbortSearchIndicator(), false);
        assertNotNull(move);
        final Move answer = move;
        // Only the from and to squares are compared, so the answer matches a generated legal move
        // whatever its other fields hold.
        assertTrue(board.getPossibleMoves(Side.WHITE).stream().anyMatch(legal -> legal.getFromX() == answer.getFromX()
                && legal.getFromY() == answer.getFromY() && legal.getToX() == answer.getToX() && legal.getToY() == answer.getToY()));
    }
}
