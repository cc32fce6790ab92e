/*
 * A status strip that shows a feedback message, the side to move and the last move, each coloured
 * by game state. A subclass must hand over its three TextViews through setControls before any
 * setter runs. The setters post their view changes to a Handler, so the views change on the thread
 * that built this view. The constructor also hooks the global stats listener, which shows stats as
 * feedback while debug info is on. The two notify flags are only stored here, for subclasses to
 * read.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import calreza.Controller;
import calreza.Move;
import calreza.Outcome;
import calreza.Side;
import calreza.Util;
import calreza.Stats;

public abstract class BaseStatusView extends LinearLayout {

    protected final Controller controller;
    protected final Context startup;

    /**
     * Bound to the Looper of the thread that constructs the view; every posted update runs there.
     */
    protected final Handler handler = new Handler();

    private TextView textFeedback;
    private TextView textSideToMove;
    private TextView textLastMove;

    private boolean showDebugInfo = false;

    protected boolean notifyGameOver = false;

    protected boolean notifyMove = false;

    private final BaseControlPanelView controlPanelView;

    public BaseStatusView(Context context, Controller controller, BaseControlPanelView controlPanelView) {
        super(context);
        this.controller = controller;
        startup = context;
        this.controlPanelView = controlPanelView;
        // statsListener is a static field, so this replaces any listener set earlier, and the most
        // recently built status view receives stats.
        Stats.statsListener = new Stats.StatsListener() {
            public void statsUpdated() {
                if (showDebugInfo) {
                    setFeedback(Stats.getAllStats());
                }
            }
        };
    }

    protected void setControls(TextView textFeedback, TextView textSideToMove, TextView textLastMove) {
        this.textFeedback = textFeedback;
        this.textSideToMove = textSideToMove;
        this.textLastMove = textLastMove;
    }

    public void setFeedback(String status) {
        setFeedback(status, false);
    }

    public void setFeedback(final String status, final boolean isError) {
        handler.post(new Runnable(){
            @Override public void run() {
                // The game-over messages are green whatever isError says; other messages are red
                // if isError and white otherwise.
                if (Util.STATUS_YOU_LOSE.equals(status) || 
                        Util.STATUS_YOU_WIN.equals(status) || 
                        Util.STATUS_BLACK_WINS.equals(status) ||
                        Util.STATUS_WHITE_WINS.equals(status) ||
                        Util.STATUS_STALEMATE.equals(status)) {
                    textFeedback.setTextColor(Color.GREEN);
                }
                else {
                    if (isError) {
                        textFeedback.setTextColor(Color.RED);
                    }
                    else {
                        textFeedback.setTextColor(Color.WHITE);
                    }
                }
                textFeedback.setText(status);
            }
        });
    }

    public void setSideToMove(final Side sideToMove) {
        handler.post(new Runnable(){
            @Override public void run() {
                textSideToMove.setText(sideToMove.toString() + " to move");
            }
        });
    }

    /**
     * A null lastMove leaves the display as it is. The text and colour are worked out on the
     * caller's thread, including the check query, and only the view write is posted.
     */
    public void setLastMove(Move lastMove, final Outcome outcome) {
        if(lastMove != null) {
            String text;
            // Move details, when present and non-empty, take priority over the plain description.
            if (lastMove.getDetails() != null && lastMove.getDetails().length() > 0) {
                text = "Last move:" + lastMove.getDetails();
            }
            else {
                text = "Last move:" + lastMove.getMoveDescription();
            }
            int color;
            // Outcome is tested before check, so a mating move is marked with "#" rather than "+";
            // stalemate adds "$", check adds "+", and other moves get no marker.
            if (outcome == Outcome.BLACK_WINS || outcome == Outcome.WHITE_WINS) {
                text = text + " #";
                color = Color.YELLOW;
            } else if (outcome == Outcome.STALEMATE) {
                text = text + " $";
                color = Color.BLUE;
            } else if (controller.isWhiteInCheck() || controller.isBlackInCheck()) {
                text = text + " +";
                color = Color.CYAN;
            } else {
                color = Color.WHITE;
            }
            // Final copies are made so the anonymous Runnable can capture them.
            final String actualLastMoveText = text;
            final int actualColor = color;
            handler.post(new Runnable(){
                @Override public void run() {
                    textLastMove.setText(actualLastMoveText);
                    textLastMove.setTextColor(actualColor);
                }
            });
        }
    }

    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }
    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
        // Clearing writes the view directly instead of posting it, so turning debug info off must
        // happen on the view's own thread.
        if (! showDebugInfo) {
            textFeedback.setText("");
        }
    }

    public void setNotifyMove(boolean notifyMove) {
        this.notifyMove = notifyMove;
    }

    public void setNotifyGameOver(boolean notifyGameOver) {
        this.notifyGameOver = notifyGameOver;
    }

}
