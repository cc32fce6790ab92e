/*
 * Implements the game control panel for Android screens. It registers the bundled and installed
 * UCI engines, binds the player, strength, opening and navigation widgets to the controller, and
 * keeps those settings in shared preferences. getHumanMove blocks its caller in one-second waits
 * on moveLock until makeMove supplies a move or the controller reports a stop, new game, undo or
 * forward; the button handlers act on the controller and notify that lock so the wait rechecks at
 * once. Widget updates requested from other threads go through handler.post. setControls must run
 * before updateControls, and setViews before startNewGame or setIsWhitePlayingUp.
 */
package com.bribetor.calreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.dialog.Dialogs;
import com.kalab.chess.enginesupport.ChessEngine;
import com.kalab.chess.enginesupport.ChessEngineResolver;

import java.util.ArrayList;
import java.util.List;

import calreza.Controller;
import calreza.Engine;
import calreza.Move;
import calreza.Util;
import calreza.uci.UCI;

/**
 * Has the main controller and provides callbacks to support running the main controller on Android
 * 
 */
public abstract class BaseControlPanelView extends LinearLayout {
    protected final Activity startup;
    protected final Controller controller;

    /**
     * Choices for the player dialog: Human first, then the engine names in the order
     * controller.getEngines().keySet() returns them; built once in the constructor.
     */
    private String[] players;
    /**
     * Engines made by the last restartEngines, kept so closeUciEngines can shut them down.
     */
    private UCI[] uciEngines;
    
    private BoardView boardView;
    private BaseStatusView statusView;
    
    protected TextView textPlayerWhite;
    protected TextView textPlayerBlack;
    private TextView textStrengthWhite;
    private TextView textStrengthBlack;
    protected TextView textOpening;
    private SeekBar sbStrengthWhite;
    private SeekBar sbStrengthBlack;
    protected Button buttonForward;
    protected Button buttonFastForward;
    protected Button buttonUndo;
    protected Button buttonUndoAllMoves;

    /**
     * Bound to the looper of the thread that constructs this view; runnables posted from other
     * threads run there.
     */
    private final Handler handler = new Handler();

    // Used to synchronize main thread with Android UI thread
    private Move move;
    /**
     * getHumanMove waits on this with a one-second timeout, so a notify that comes before the wait
     * starts delays the loop by at most a second.
     */
    private final Object moveLock = new Object();
    /**
     * Volatile because it is written by the thread in getHumanMove and read by others through
     * isWaitingForHumanMove.
     */
    private volatile boolean waitingForHumanMove = false;
    /**
     * Icon resource for confirmation dialogs; a value below 0 means createAlertDialog sets none.
     */
    private int icon;

    /**
     * Board orientation read through isWhitePlayingUp; setIsWhitePlayingUp also redraws the board.
     */
    protected volatile boolean isWhitePlayingUp = true;

    public BaseControlPanelView(Activity context, Controller controller, int icon) {
        super(context);
        this.startup = context;
        this.controller = controller;
        this.icon = icon;
        
        // Engines are registered with the controller first, because the player list below is read
        // from controller.getEngines().
        restartEngines();
        List<String> allPlayers = new ArrayList<>();
        // Human sits at index 0, which getPlayerIndex also returns for a name it does not find.
        allPlayers.add("Human");
        for (String engineName : controller.getEngines().keySet()) {
            allPlayers.add(engineName);
        }
        players = allPlayers.toArray(new String[0]);
    }
    
    /**
     * Stores the widgets, labels the navigation buttons and attaches listeners, then loads the
     * saved players, strengths and opening into the controller and shows them; call once before
     * any method that touches these widgets, such as updateControls.
     */
    protected void setControls(
            TextView textPlayerWhite, TextView textPlayerBlack, 
            TextView textStrengthWhite, TextView textStrengthBlack,
            SeekBar sbStrengthWhite, SeekBar sbStrengthBlack,
            TextView textOpening,
            Button buttonNewGame, Button buttonUndoAllMoves, Button buttonUndo,
            Button buttonForward, final Button buttonFastForward) {
        this.textPlayerWhite = textPlayerWhite;
        this.textPlayerBlack = textPlayerBlack;
        this.textStrengthWhite = textStrengthWhite;
        this.textStrengthBlack = textStrengthBlack;
        this.sbStrengthWhite = sbStrengthWhite;
        this.sbStrengthBlack = sbStrengthBlack;
        this.textOpening = textOpening;
        this.buttonUndoAllMoves = buttonUndoAllMoves;
        this.buttonUndo = buttonUndo;
        this.buttonForward = buttonForward;
        this.buttonFastForward = buttonFastForward;

        // populate buttons
        buttonUndoAllMoves.setText("|<");
        buttonUndo.setText("<<");
        buttonForward.setText(">>");
        buttonFastForward.setText(">|");
        
        // add listeners
        buttonNewGame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                promptStartNewGame();
            }
        });
        buttonUndoAllMoves.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undoAllMoves();
            }
        });
        buttonUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undoMove();
            }
        });
        buttonForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardMove();
            }
        });
        buttonFastForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fastForwardMove();
            }
        });
        
        // link player and players strength seekbars to controller
        textPlayerWhite.setText("Human");
        textPlayerWhite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayers(BaseControlPanelView.this.textPlayerWhite);
            }
        });
        textPlayerWhite.setPaintFlags(textPlayerWhite.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        textPlayerBlack.setText("Medita");
        textPlayerBlack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayers(BaseControlPanelView.this.textPlayerBlack);
            }
        });
        textPlayerBlack.setPaintFlags(textPlayerWhite.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        textOpening.setText("Random opening");
        textOpening.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenings();
            }
        });
        textOpening.setPaintFlags(textOpening.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        sbStrengthWhite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* ignore */ }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* ignore */ }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags reach the controller; the setProgress calls in updateControls
                // also trigger this listener, but with fromUser false, so they neither save nor
                // loop back into updateControls.
                if (fromUser) {
                    controller.setStrengthWhite(progress);
                    updateControls();
                    saveUserPreferences();
                }
            }
        });
        sbStrengthBlack.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* ignore */ }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* ignore */ }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    controller.setStrengthBlack(progress);
                    updateControls();
                    saveUserPreferences();
                }
            }
        });
        // Saved values go into the controller before updateControls runs, so the widgets show them
        // rather than the placeholders.
        loadUserPreferences();

        updateControls();
    }

    /**
     * Shuts down the previous engines, then wraps every external engine found by
     * ChessEngineResolver, then adds the bundled Stockfish, Ethereal and RobboLito managers, each
     * only if no engine so far has a name containing its NAME, and registers them all with the
     * controller.
     */
    public void restartEngines() {
        closeUciEngines();
        
        List<UCI> allEngines = new ArrayList<>();
        List<ChessEngine> installedEngines = new ChessEngineResolver(startup).resolveEngines();
        Log.i("Medita", "Found " + installedEngines.size() + " external engines");
        for (ChessEngine externalEngine : installedEngines) {
            Log.i("Medita", "Loading external engine " + externalEngine.getName());
            allEngines.add(new UCI(new ExternalEngineProcessManager(externalEngine,startup)));
        }
        // Example: an external engine whose name contains StockfishProcessManager.NAME, in any
        // letter case, makes this true, so the bundled copy is not added.
        if (!isEnginePresent(allEngines, StockfishProcessManager.NAME)) {
            allEngines.add(new UCI(new StockfishProcessManager(startup)));
        }
        if (!isEnginePresent(allEngines, EtherealProcessManager.NAME)) {
            allEngines.add(new UCI(new EtherealProcessManager(startup)));
        }
        if (!isEnginePresent(allEngines, RobboLitoProcessManager.NAME)) {
            allEngines.add(new UCI(new RobboLitoProcessManager(startup)));
        }
        
        this.uciEngines = allEngines.toArray(new UCI[0]);
        for (UCI uciEngine : uciEngines) {
            controller.addEngine(uciEngine);
        }
    }
    
    /**
     * Matches by case-insensitive substring, not equality: with NAME "abc", an engine named "ABC
     * Pro" counts as present.
     */
    private boolean isEnginePresent(List<UCI> engines, String name) {
        for (UCI engine : engines) {
            if (engine.getName().toLowerCase().contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    private void closeUciEngines() {
        // Null only until the first restartEngines has finished.
        if (uciEngines != null) {
            for (UCI uci : uciEngines) {
                uci.shutdown();
            }
        }
    }

    /**
     * A player name with no engine entry, such as Human, leaves the maximum unchanged.
     */
    private void setStrengthSeekbarMax(SeekBar sbStrength, String player) {
        Engine engine = controller.getEngines().get(player);
        if (engine != null) {
            sbStrength.setMax(engine.getMaxStrength());
        }
    }
    

    /**
     * updateControls touches views, so callers on other threads use this to run it on the
     * handler's thread.
     */
    public void updateControlsOnUIThread() {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                updateControls();
            }
        });
    }
    
    /**
     * Rebuilds every widget from controller state; for each colour the strength bar and label are
     * hidden and the bar disabled when a human plays it. The maximum is set before the progress,
     * because a SeekBar clamps progress to its current maximum: a strength of 20 would show as 10
     * if the previous engine's maximum of 10 were still set.
     */
    protected void updateControls() {
        // update player and player strength seekbars
        textPlayerWhite.setText(controller.getPlayerWhite());
        sbStrengthWhite.setEnabled(!controller.isHumanPlayingWhite());
        sbStrengthWhite.setVisibility(controller.isHumanPlayingWhite() ? INVISIBLE : VISIBLE);
        setStrengthSeekbarMax(sbStrengthWhite, controller.getPlayerWhite());
        sbStrengthWhite.setProgress(controller.getStrengthWhite());
        textStrengthWhite.setText("Strength " + controller.getStrengthWhite());
        textStrengthWhite.setVisibility(controller.isHumanPlayingWhite() ? INVISIBLE : VISIBLE);

        textPlayerBlack.setText(controller.getPlayerBlack());
        sbStrengthBlack.setEnabled(!controller.isHumanPlayingBlack());
        sbStrengthBlack.setVisibility(controller.isHumanPlayingBlack() ? INVISIBLE : VISIBLE);
        setStrengthSeekbarMax(sbStrengthBlack, controller.getPlayerBlack());
        sbStrengthBlack.setProgress(controller.getStrengthBlack());
        textStrengthBlack.setText("Strength " + controller.getStrengthBlack());
        textStrengthBlack.setVisibility(controller.isHumanPlayingBlack() ? INVISIBLE : VISIBLE);

        // update opening
        textOpening.setText(controller.getOpening());
    }

    /**
     * save user preferences
     */
    private void saveUserPreferences() {
        // Every change rewrites all five values; apply updates the in-memory preferences at once
        // and writes to disk in the background.
        SharedPreferences userDetails = startup.getSharedPreferences(
                Constants.PREFERENCES, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor edit = userDetails.edit();
        edit.putString(Constants.PREF_PLAYER_WHITE, controller.getPlayerWhite());
        edit.putString(Constants.PREF_PLAYER_BLACK, controller.getPlayerBlack());
        edit.putString(Constants.PREF_OPENING, controller.getOpening());
        edit.putInt(Constants.PREF_STRENGTH_WHITE, controller.getStrengthWhite());
        edit.putInt(Constants.PREF_STRENGTH_BLACK, controller.getStrengthBlack());
        edit.apply();
    }

    /**
     * load user preferences
     */
    private void loadUserPreferences() {
        // load user preferences
        SharedPreferences userDetails = startup.getSharedPreferences(
                Constants.PREFERENCES, Activity.MODE_PRIVATE);
        // Defaults when nothing is saved: Human plays white, Medita black, both at
        // DEFAULT_STRENGTH, with Random opening.
        final String selectedWhitePlayer = userDetails.getString(
                Constants.PREF_PLAYER_WHITE, "Human");
        final String selectedBlackPlayer = userDetails.getString(
                Constants.PREF_PLAYER_BLACK, "Medita");

        controller.setPlayers(selectedWhitePlayer, selectedBlackPlayer);
        controller.setStrengthWhite(userDetails.getInt(
                Constants.PREF_STRENGTH_WHITE, Constants.DEFAULT_STRENGTH));
        controller.setStrengthBlack(userDetails.getInt(
                Constants.PREF_STRENGTH_BLACK, Constants.DEFAULT_STRENGTH));
        controller.setOpening(userDetails.getString(Constants.PREF_OPENING,
                "Random opening"));
    }

    /**
     * With moves in the history, undoes them all and notifies moveLock so a waiting getHumanMove
     * sees isUndoAllMoves at once instead of after its timeout; with an empty history it only
     * shows a toast.
     */
    protected void undoAllMoves() {
        if (!controller.getGameHistory().isEmpty()) {
            controller.undoAllMoves();
            synchronized (moveLock) {
                moveLock.notify();
            }
        } else {
            Toast.makeText(startup, "No previous moves", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Same pattern as undoAllMoves, but for a single move.
     */
    protected void undoMove() {
        if (!controller.getGameHistory().isEmpty()) {
            controller.undo();
            synchronized (moveLock) {
                moveLock.notify();
            }
        } else {
            Toast.makeText(startup, "No previous move", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Allowed when the selected opening still has a next move or an undone move can be redone;
     * otherwise showNoMovesToForward explains why nothing happened.
     */
    protected void forwardMove() {
        if (controller.getNextMoveInOpening() != null
                || controller.canRedoMove()) {
            controller.forward();
            synchronized (moveLock) {
                moveLock.notify();
            }
        } else {
            showNoMovesToForward();
        }
    }

    /**
     * Same checks as forwardMove, but asks the controller to fast-forward.
     */
    protected void fastForwardMove() {
        if (controller.getNextMoveInOpening() != null
                || controller.canRedoMove()) {
            controller.fastForward();
            synchronized (moveLock) {
                moveLock.notify();
            }
        } else {
            showNoMovesToForward();
        }
    }

    private void showNoMovesToForward() {
        String message;
        // The "Random opening" label means no opening is selected, so the message names no
        // opening.
        if ("Random opening".equals(controller.getOpening())) {
            message = "There are no undone moves to replay, and no opening selected";
        } else {
            message = "There are no undone moves to replay, and no more moves in "
                    + controller.getOpening();
        }
        Toast.makeText(startup, message, Toast.LENGTH_SHORT).show();
    }

    protected void showOpenings() {
        Intent i = new Intent(startup, getShowOpeningsClass());
        i.putExtra(BaseShowOpenings.SELECTED_OPENING, textOpening.getText().toString());
        // The result comes back to ActivityHelper.onActivityResult, which matches this request code.
        startup.startActivityForResult(i, BaseShowOpenings.SHOW_OPENING);
    }

    /**
     * Changes only the label and the controller; ActivityHelper.startGameWithOpening saves the
     * preference and starts the game.
     */
    protected void setOpening(String selectedOpening) {
        textOpening.setText(selectedOpening);
        controller.setOpening(selectedOpening);
    }

    /**
     * Shows the players as a single-choice list with the tapped label's current name preselected;
     * a pick updates that label at once, and the controller, widgets and preferences follow in a
     * posted task.
     */
    protected void showPlayers(final TextView textView) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(startup);
        builder.setTitle("Player:");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setSingleChoiceItems(players,
                getPlayerIndex(textView.getText().toString()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String player = players[which];
                        // When the app targets Android 10 (API level 29, Q) or later, any pick
                        // other than Medita or Human brings up an alert and is replaced by Medita.
                        if (startup.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q
                                && !"Medita".equals(player) && !"Human".equals(player)) {
                            Dialogs.displayAlert("Medita", 
                                    "The Play Store version cannot use external engines, see app website for details", 
                                    startup);
                            player = "Medita";
                        }
                        textView.setText(player);
                        // Runs after the click handler returns; it sleeps one second on the
                        // handler's thread, then sets the players from both labels, refreshes the
                        // widgets and saves them.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    setupPlayers();
                                    updateControls();
                                    saveUserPreferences();

                                    if (controller.isGameInProgress()) {
                                        // offer to start a new game
                                        promptStartNewGame();
                                    }
                                } catch (Exception e) {
                                    Utils.handleException(e, startup);
                                }
                            }
                        });
                    }

                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @param player
     * @return index of the specified player
     */
    private int getPlayerIndex(String player) {
        for (int i = 0; i < players.length; i++) {
            if (players[i].equals(player)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The prompt is built from the labels on screen; OK starts a new game, while the Cancel button
     * from createAlertDialog does nothing.
     */
    protected void promptStartNewGame() {
        final AlertDialog alert = createAlertDialog(Util.getNewGamePrompt(
                controller.isGameInProgress(), textOpening.getText().toString(),
                textPlayerWhite.getText().toString(), textPlayerBlack.getText()
                        .toString()));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
        public void onClick(DialogInterface dialog, int which) {
                startNewGame();
            }
        });
        alert.show();
    }

    private AlertDialog createAlertDialog(String prompt) {
        AlertDialog alert = new AlertDialog.Builder(getContext()).create();
        alert.setTitle("Confirm");
        alert.setMessage(prompt);
        // Cancelable, so the back key dismisses it without starting anything.
        alert.setCancelable(true);

        // The empty listener still shows a Cancel button, and pressing it just closes the dialog.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
        public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (icon > -1) {
            alert.setIcon(icon);
        }
        return alert;
    }

    /**
     * Clears the feedback, copies the label players into the controller, starts the game and
     * refreshes the widgets, then notifies moveLock so a waiting getHumanMove sees isNewGame at
     * once; any failure goes to Utils.handleException.
     */
    protected void startNewGame() {
        try {
            statusView.setFeedback("");
            setupPlayers();
            controller.newGame();
            updateControls();
            synchronized (moveLock) {
                moveLock.notify();
            }
        } catch (Exception e) {
            Utils.handleException(e, startup);
        }
    }

    /**
     * Setup the players prior to starting a new game
     */
    /* package */void setupPlayers() {
        // Player names are taken from the labels as currently shown.
        controller.setPlayers(textPlayerWhite.getText().toString(), textPlayerBlack.getText()
                .toString());
    }

    /**
     * Stores the move and wakes getHumanMove; a move set while no one is waiting stays in the
     * field and is returned by the next getHumanMove without any wait.
     */
    public void makeMove(Move move) {
        this.move = move;
        synchronized (moveLock) {
            moveLock.notify();
        }
    }

    /**
     * Posted through the handler because getHumanMove calls this from its own thread; all four
     * navigation buttons share one enabled state.
     */
    public void setUndoButtonEnabled(final boolean enable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                buttonUndoAllMoves.setEnabled(enable);
                buttonUndo.setEnabled(enable);
                buttonForward.setEnabled(enable);
                buttonFastForward.setEnabled(enable);
            }
        });
    }

    public boolean isWhitePlayingUp() {
        return isWhitePlayingUp;
    }

    /**
     * Invalidating makes the board redraw after the flag changes; boardView comes from setViews,
     * so that must run first.
     */
    public void setIsWhitePlayingUp(boolean isWhitePlayingUp) {
        this.isWhitePlayingUp = isWhitePlayingUp;
        boardView.invalidate();
    }

    public boolean isWaitingForHumanMove() {
        return waitingForHumanMove;
    }

    /**
     * Enables the navigation buttons while waiting and disables them afterwards. The loop ends
     * when a move arrives, the controller stops running, or a new game, undo, undo-all, forward or
     * fast-forward is pending; in those last cases the result is null unless makeMove set a move
     * meanwhile.
     */
    public Move getHumanMove(int moveNum) {
        waitingForHumanMove = true;
        setUndoButtonEnabled(true);
        while (move == null && controller.isRunning() && !controller.isNewGame() 
                && !controller.isUndoAllMoves() && !controller.isUndoMove() 
                && !controller.isForwardMove() && !controller.isFastForwardMove()) {
            synchronized (moveLock) {
                try {
                    // Timed wait: the controller flags are rechecked every second even without a
                    // notify, and an interrupt is swallowed so the loop continues.
                    moveLock.wait(1000);
                } catch (Exception e) {
                    // continue
                }
            }
        }
        setUndoButtonEnabled(false);
        // The field is cleared before returning, so the next call waits for a fresh move.
        final Move tempMove = move;
        move = null;
        waitingForHumanMove = false;
        return tempMove;
    }

    /**
     * Shuts down the engines this panel created; ActivityHelper.stop calls this after the
     * controller thread has finished.
     */
    public void onStop() {
        closeUciEngines();
    }

    /**
     * Reads the label; setOpening and updateControls keep it in step with the controller's
     * opening.
     */
    public String getOpening() {
        return textOpening.getText().toString();
    }

    /**
     * Subclasses supply the openings activity that showOpenings launches.
     */
    protected abstract Class<? extends BaseShowOpenings> getShowOpeningsClass();
    
    /**
     * Called from ActivityHelper.setViews; setIsWhitePlayingUp needs boardView and startNewGame
     * needs statusView.
     */
    public void setViews(BoardView boardView, BaseStatusView statusView) {
        this.boardView = boardView;
        this.statusView = statusView;
    }

}
