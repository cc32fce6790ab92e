package com.bribetor.calreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.WindowManager;

import com.bribetor.misc.PreferencesUtils;

import calreza.Controller;
import calreza.MainController;
import calreza.Stats;
import calreza.Util;

import org.slf4j.impl.AndroidLoggerFactory;

/**
 * Wires the singleton controller to the board, status and control panel views, and runs the game
 * on a separate thread so the UI thread stays free.
 */
public class ActivityHelper {

    private final Activity startup;
    private BoardView boardView;
    private BaseControlPanelView controlPanelView;
    private BaseStatusView statusView;
    private final Controller controller;
    private final SharedPreferences userDetails;
    private Thread mainThread;

    /**
     * Creates the controller and loads shared preferences
     * 
     * @param startup calling Activity
     */
    public ActivityHelper(Activity startup) {
        this.startup = startup;
        // The MainController is a singleton and a previous game may still be running with its
        // threads, so we tell it to stop
        if (MainController.getInstance().isGameInProgress()) {
            Log.i("Medita", "Shutting down previous controller");
            MainController.getInstance().shutdown();
        }
        // The instance is fetched after any shutdown, so this helper holds the same singleton that
        // the previous game used.
        controller = MainController.getInstance();
        // ensure the openings exist
        Utils.ensureOpeningsCreated(startup);
        userDetails = startup.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        controller.setLog(new AndroidLoggerFactory().getLogger("Medita"));
        // Both sides start at strength 3, the same default that loadUserPreferences falls back to
        // when nothing is saved.
        controller.setStrengthWhite(3);
        controller.setStrengthBlack(3);

        // don't ponder in background
        controller.setPonderingEnabled(false);
    }

    public BoardView getBoardView() {
        return boardView;
    }

    public BaseControlPanelView getControlPanelView() {
        return controlPanelView;
    }

    public BaseStatusView getStatusView() {
        return statusView;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Must be called before start(), which dereferences all three views. Each view is also told
     * about the other two.
     */
    public void setViews(BoardView boardView, BaseStatusView statusView,
            BaseControlPanelView controlPanelView) {
        this.boardView = boardView;
        this.statusView = statusView;
        this.controlPanelView = controlPanelView;
        controlPanelView.setViews(boardView,statusView);
        boardView.setViews(controlPanelView,statusView);
    }
    
    public void start() {
        boolean showDebugInfo = userDetails.getBoolean("ShowDebugInfo", false);
        statusView.setShowDebugInfo(showDebugInfo);

        // MinMoveTime defaults to true, so a fresh install gets a minimum time of 500. Turning it
        // off sets the minimum time to 0.
        boolean minMoveTime = userDetails.getBoolean("MinMoveTime", true);
        controller.setMinTime(minMoveTime ? 500 : 0);
        // 22 is only the fallback used when no BoardColour has been saved.
        boardView.setBoardColour(userDetails.getInt("BoardColour", 22));
        boardView.requestFocus();

        final ChessView chessView = new ChessView(controlPanelView, statusView, boardView);
        // controller.start runs off the UI thread. Any exception it throws ends this thread and is
        // shown as feedback instead of crashing the app.
        mainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    controller.start(chessView);
                } catch (Exception e) {
                    statusView.setFeedback(e.getMessage(), true);
                    Log.e("Medita", "Error starting view", e);
                }
            }
        });
        mainThread.start();
    }

    public void handleException(Exception e) {
        Utils.handleException(e, startup);
        statusView.setFeedback(e.getMessage(), true);
    }

    /**
     * Cancelled or failed results are ignored. 5001 is the request code that showOpenings passes
     * to startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 5001) {
            final String selectedOpening = data.getExtras().getString("Opening");

            // Confirmation is asked only while a game is in progress. Answering "No" leaves the
            // current game and opening untouched.
            if (controller.isGameInProgress()) {
                String newGamePrompt = Util.getNewGamePrompt(controller.isGameInProgress(),
                        selectedOpening, controller.getPlayerWhite(), controller.getPlayerBlack());

                final AlertDialog.Builder builder = new AlertDialog.Builder(startup);
                builder.setMessage(newGamePrompt).setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startGameWithOpening(selectedOpening);
                            }
                        }).setNegativeButton("No", null).show();
            } else {
                startGameWithOpening(selectedOpening);
            }
        }
    }

    /**
     * The choice is saved first so it persists, then the label and controller are updated, and
     * only then does the new game start with it.
     */
    private void startGameWithOpening(String selectedOpening) {
        PreferencesUtils.savePreference(startup, "Opening", selectedOpening);
        controlPanelView.setOpening(selectedOpening);
        controlPanelView.startNewGame();
    }

    public void setScreenOnFlag(boolean keepOn) {
        if (keepOn) {
            startup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            startup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Only valid after start(), because mainThread is created there.
     */
    public void stop() {
        // The MainController is a singleton and would keep running its threads, so we need to
        // tell it to stop
        Log.i("Medita", "Shutting down previous controller");
        controller.shutdown();
        Log.i("Medita", "Waiting for controller to shut down");
        try {
            // Waits for the thread running controller.start to return. If the wait is interrupted,
            // stop returns without confirming that the thread has ended.
            mainThread.join();
        } catch (InterruptedException ie) {
            // ignore
        }
        Log.i("Medita", "Finished waiting for controller to shut down");
        // The engine processes are not the controller's, so they are shut down here.
        controlPanelView.onStop();
        // Stats would otherwise keep this screen's status view through its listener.
        Stats.statsListener = null;
    }

}
