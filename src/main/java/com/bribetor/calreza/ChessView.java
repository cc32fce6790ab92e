/*
 * Connects the chess engine's board-view callbacks to the Android widgets. Boards go to the
 * BoardView, move and feedback text go to the status view, and control state goes to the control
 * panel. Each human move comes from the control panel and is shown in the status view with an
 * IN_PROGRESS outcome before it is returned. renderBoard copes with a null controller for the
 * opening highlight and the status text. The last-move highlight reads the controller's minimum
 * time, so setController has to be called before renderBoard is asked to highlight.
 */
package com.bribetor.calreza;

import android.graphics.Point;
import android.util.Log;

import calreza.Board;
import calreza.ChessboardView;
import calreza.Controller;
import calreza.Move;
import calreza.Outcome;
import calreza.Side;

public class ChessView implements ChessboardView {
	private BaseControlPanelView controlPanelView;
	private BaseStatusView statusView;
	private Controller controller;
	private BoardView boardView;
	
	public ChessView(BaseControlPanelView controlPanelView,
					 BaseStatusView 	statusView,
					 BoardView 			boardView) {
		this.controlPanelView 		= controlPanelView;
		this.statusView   			= statusView;
		this.boardView    			= boardView;
	}
	
	@Override
	/** {@inheritDoc} */
	public Move getHumanMove(int moveNum) {
		Move move = controlPanelView.getHumanMove(moveNum);
		statusView.setLastMove(move, Outcome.IN_PROGRESS);
		return move;
	}
	

	//
	// Chessboard view
	//
	
	/** Highlight the last move for user */
	private void highlightLastMove(Board board) {
		// The pause between the two highlight frames comes from the controller, so a null
		// controller here ends in the catch block.
		long minTime = controller.getMinTime();
		try {
			Move lastMove = board.getLastMove();
			if (lastMove != null) {
				// When white is not playing up, the move goes through invert() before its squares
				// are highlighted, so the highlight follows the displayed orientation.
				if (!controlPanelView.isWhitePlayingUp())
					lastMove = lastMove.invert();
				Log.i(Constants.TAG, "Highlighting last move: " + lastMove);
				
				// The first frame highlights the origin square while the BoardView still holds the
				// board it had before, and the new board appears only in the second frame.
				boardView.setHighlight(new Point(lastMove.getFromX(), lastMove.getFromY()));
				boardView.postInvalidate();
				// The sleep runs on the calling thread, and postInvalidate asks for the redraw
				// without needing the UI thread.
				Thread.sleep(minTime);

				// Show the "toX,toY" for last move
				boardView.setBoard(board);
				boardView.setHighlight(new Point(lastMove.getToX(), lastMove.getToY()));
				boardView.postInvalidate();
				Thread.sleep(minTime);
				
				// Clear highlight
				boardView.setHighlight(null);
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, is shown as an alert and logged, and
			// renderBoard then carries on with the normal update.
			Utils.handleException(e, controlPanelView.getContext());
			Log.e(Constants.TAG, "Error highlighting last move", e);
		}
	}
	
	@Override
	/** {@inheritDoc} */
	public void renderBoard(Board board, Side sideToMove, Outcome outcome, boolean highlightLastMove) {
		// The highlight runs before the status and board updates, so this call is delayed by two
		// minimum times, for example 2 x 500 ms when getMinTime returns 500.
		if (highlightLastMove)
			highlightLastMove(board);
		
		statusView.setSideToMove(sideToMove);
		statusView.setLastMove(board.getLastMove(), outcome);
		boardView.setBoard(board);
		boardView.setSideToMove(sideToMove);
		
		// Highlight next move in opening if appropriate
		if (controller == null || "Random opening".equals(controlPanelView.getOpening()))
			boardView.resetNextMoveInOpening();
		else
			boardView.highlightNextMoveInOpening();
		// A single invalidate covers the board, the side to move and the opening highlight that
		// were just set.
		boardView.postInvalidate();
		
		// Display status
		if (controller != null) {
			// A null status from the controller leaves the previous feedback in place.
			String feedback = controller.getStatus(outcome);
			if (feedback != null)
				statusView.setFeedback(feedback);
		}
		
		// Undo is turned on for any finished outcome and is not turned off here while the game is
		// in progress.
		if (outcome != Outcome.IN_PROGRESS)
			controlPanelView.setUndoButtonEnabled(true);
	}

	@Override
	public void setController(Controller controller) {
		// The same controller instance is shared with the BoardView.
		this.controller = controller;
		boardView.setController(controller);
	}
	
	@Override
	public void newGameStarting() {
		Log.i(Constants.TAG, "New game starting");
	}
	
	@Override
	public void onError(String error, Exception ex) {
		Log.e(Constants.TAG, error, ex);
		// The shown text joins the message and the exception message, so ex must not be null.
		statusView.setFeedback(error + " : " + ex.getMessage(), true);
	}

	@Override
	public void onStatus(String status) {
		// Only the word "Status" is logged, and the status text itself goes only to the feedback
		// view.
		Log.i(Constants.TAG, "Status");
		statusView.setFeedback(status, false);
	}
	
	@Override
	public void updateControls() {
		controlPanelView.updateControlsOnUIThread();
	}
}
