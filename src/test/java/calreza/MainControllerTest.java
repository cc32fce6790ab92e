/*
 * Runs the game loop of the shared MainController on its own thread, with MeditaEngine playing
 * both sides at strength 1 and automatic adjustment turned on only for Black. A LogView subclass
 * turns the "Suspended" status into a flag, which is how the test knows that a suspend has taken
 * effect. It checks that Black's strength rises while White's stays, that a suspended game makes
 * no moves until resumed, and that the PGN and FEN match the controller's move number.
 */
package calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calreza.views.LogView;

/** The controller with no screen: Medita plays itself on the game loop's thread. */
@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
    private final MainController controller = MainController.getInstance();
    private Thread loop;

    @After
    public void stop() throws InterruptedException {
        // Ends the loop started in the test and joins its thread, so the next test does not find
        // it still running; loop must have been set by the test body.
        controller.shutdown();
        loop.join();
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to two minutes and fails with "timed out" once the deadline
        // passes.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void autoAdjustSuspendResumePgnAndFen() throws Exception {
        controller.getOpenings().createOpenings();
        controller.setPlayers("Medita", "Medita");
        controller.setStrengthWhite(1);
        controller.setStrengthBlack(1);
        controller.setMinTime(0);
        controller.setPonderingEnabled(false);
        controller.setAutoAdjustBlackStrength(true);
        // The flag follows the latest status only: any status other than "Suspended" clears it.
        java.util.concurrent.atomic.AtomicBoolean suspended = new java.util.concurrent.atomic.AtomicBoolean();
        LogView view = new LogView() {
            @Override
            public void onStatus(String status) {
                suspended.set("Suspended".equals(status));
            }
        };
        loop = new Thread(() -> controller.start(view));
        loop.start();

        // By move 15 the game is past move 10, where quick searches are expected to have raised
        // Black's strength above its start of 1.
        waitUntil(() -> controller.getMoveNumber() > 14);
        // Quick searches after move 10 raise Black's strength; White's is not adjusted.
        assertTrue(controller.getStrengthBlack() > 1);
        assertEquals(1, controller.getStrengthWhite());

        controller.suspend();
        waitUntil(suspended::get);
        // Holding the move number across 1.5 seconds shows that the suspended loop made no further
        // moves.
        int held = controller.getMoveNumber();
        Thread.sleep(1500);
        assertEquals(held, controller.getMoveNumber());
        controller.resume();
        waitUntil(() -> controller.getMoveNumber() > held);

        // The flag is cleared first so that the wait sees this suspension and not an earlier one.
        suspended.set(false);
        controller.suspend();
        waitUntil(suspended::get);
        String pgn = controller.getPGN();
        assertTrue(pgn, pgn.startsWith("[White \"Medita\"]\n[Black \"Medita\"]\n[Date \""));
        // With n moves made, the PGN's last move number is (n + 1) / 2: at n = 15 it holds " 8. ".
        // The FEN's full-move number is n / 2 + 1 and an even n means White to move: at n = 16 it
        // ends " 9" and contains " w ".
        assertTrue(pgn, pgn.contains("\n1. ") && pgn.contains(" " + (controller.getMoveNumber() + 1) / 2 + ". "));
        String fen = controller.getFEN();
        assertTrue(fen, fen.endsWith(" " + (controller.getMoveNumber() / 2 + 1)));
        assertTrue(fen, fen.contains(controller.getMoveNumber() % 2 == 0 ? " w " : " b "));
    }
}
