/*
 * Ties an Android activity to the shared game controller: the constructor stops any game still
 * running on the controller singleton and applies logging, default strengths and no pondering.
 * setViews links the board, status and control panel views to each other, and start reads display
 * preferences and launches the controller on its own thread with a ChessView built from those
 * three views. setViews must run before start, handleException or stop, because they use the views
 * it stores. onActivityResult turns a chosen opening into a new game, asking first when one is in
 * progress. stop shuts the controller down, waits for that thread, closes the panel's engines and
 * clears the stats listener.
 */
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

public class ActivityHelper {

    /**
     * Activity used for preferences, dialogs, window flags and exception handling.
     */
    private final Activity startup;
    private BoardView boardView;
    private BaseControlPanelView controlPanelView;
    private BaseStatusView statusView;
    private final Controller controller;
    private final SharedPreferences userDetails;
    /**
     * Thread that runs controller.start; it is set only by start, and stop joins it, so start must
     * run before stop.
     */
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
        // Fetched after any shutdown above, so the helper holds the same instance that getInstance
        // returned there.
        controller = MainController.getInstance();
        // ensure the openings exist
        Utils.ensureOpeningsCreated(startup);
        // Read in start for the debug-info, minimum-move-time and board-colour settings.
        userDetails = startup.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);

        controller.setLog(new AndroidLoggerFactory().getLogger("Medita"));
        // Both colours start at the default strength; BaseControlPanelView.loadUserPreferences
        // also sets them from saved preferences, with the same default.
        controller.setStrengthWhite(Constants.DEFAULT_STRENGTH);
        controller.setStrengthBlack(Constants.DEFAULT_STRENGTH);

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
     * Stores the three views and gives the panel and the board references to the other two, so
     * each can reach the rest; start and stop dereference what is stored here.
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
        // Debug info stays off unless the preference was saved as true.
        boolean showDebugInfo = userDetails.getBoolean(Constants.PREF_SHOW_DEBUG_INFO, false);
        statusView.setShowDebugInfo(showDebugInfo);

        boolean minMoveTime = userDetails.getBoolean(Constants.PREF_MIN_MOVE_TIME, true);
        // The preference defaults to true, giving MainController.DEFAULT_MIN_MOVE_TIME; when saved
        // as false the minimum time is 0.
        controller.setMinTime(minMoveTime ? MainController.DEFAULT_MIN_MOVE_TIME : 0);
        // Grey is only the fallback used when no BoardColour has been saved.
        boardView.setBoardColour(userDetails.getInt(Constants.PREF_BOARD_COLOUR, Constants.MENU_BOARD_GREY));
        boardView.requestFocus();

        // controller.start runs on a separate thread, which stop joins after shutting the
        // controller down; an exception from start is shown in the status view and logged rather
        // than thrown.
        final ChessView chessView = new ChessView(controlPanelView, statusView, boardView);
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

    /**
     * Hands the exception to Utils.handleException with the activity and also shows its message as
     * error feedback.
     */
    public void handleException(Exception e) {
        Utils.handleException(e, startup);
        statusView.setFeedback(e.getMessage(), true);
    }

    /**
     * Cancelled or failed results are ignored. SHOW_OPENING is the request code that showOpenings passes
     * to startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == BaseShowOpenings.SHOW_OPENING) {
            // The opening name comes from the OPENING extra; data is read only after the RESULT_OK
            // check above.
            final String selectedOpening = data.getExtras().getString(BaseShowOpenings.OPENING);

            // With a game in progress the user confirms first, and No leaves the game, the label
            // and the saved opening unchanged; with none the opening is applied at once.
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
     * Saves the opening so loadUserPreferences picks it up on the next start, sets it on the panel
     * label and controller, then starts the new game through the panel.
     */
    private void startGameWithOpening(String selectedOpening) {
        PreferencesUtils.savePreference(startup, Constants.PREF_OPENING, selectedOpening);
        controlPanelView.setOpening(selectedOpening);
        controlPanelView.startNewGame();
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window; while it is set the display does
     * not turn off on its own.
     */
    public void setScreenOnFlag(boolean keepOn) {
        if (keepOn) {
            startup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            startup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void stop() {
        // The MainController is a singleton and would keep running its threads, so we need to
        // tell it to stop
        Log.i("Medita", "Shutting down previous controller");
        controller.shutdown();
        Log.i("Medita", "Waiting for controller to shut down");
        try {
            // Blocks until controller.start returns on the game thread; an interrupt ends the wait
            // early and stop carries on.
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
