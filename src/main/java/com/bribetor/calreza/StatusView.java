/*
 * Status area that adds watch feedback on top of BaseStatusView. After the base class updates its
 * text, a game-over message or an error brings up a toast. A check against a side the human plays
 * brings up "Check". Optional vibrations mark the end of the game and a move by a side the human
 * does not play. The toasts are posted through the inherited handler.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import calreza.Controller;
import calreza.Move;
import calreza.Outcome;
import calreza.Side;
import calreza.Util;

/** Displays last move, side to move and other feedback */
public class StatusView extends BaseStatusView {

	/**
	 * Inflates the status layout into this view and gives its three text views to the base class.
	 */
	public StatusView(final Startup startup, Controller controller, BaseControlPanelView controlPanelView) {
		super(startup, controller, controlPanelView);
		LayoutInflater li 			= (LayoutInflater) startup.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v        	   			= li.inflate(R.layout.status, this);
		TextView textFeedback   	= v.findViewById(R.id.textFeedback);
		TextView textSideToMove     = v.findViewById(R.id.textSideToMove);
		TextView textLastMove    	= v.findViewById(R.id.textLastMove);
		setControls(textFeedback, textSideToMove, textLastMove);
	}

	@Override
	/** {@inheritDoc} */
	public void setFeedback(final String status, final boolean isError) {
		super.setFeedback(status, isError);
		
		// If game over or error then display a toast
		handler.post(new Runnable() {
			@Override
			public void run() {
				String toast = null;
				// Game over is recognised only when the text equals one of the Util status
				// constants. Any other text produces a toast only when isError is set, and a game
				// over vibrates only when notifyGameOver is on.
				if (Util.STATUS_YOU_LOSE.equals(status) || Util.STATUS_YOU_WIN.equals(status) || Util.STATUS_BLACK_WINS.equals(status) || Util.STATUS_WHITE_WINS.equals(status) || Util.STATUS_STALEMATE.equals(status)) {
					toast = status;
					if (notifyGameOver)
						vibrate();
				} else if (isError)
					toast = status;
				if (toast != null)
					Toast.makeText(startup, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	/** {@inheritDoc} */
	public void setLastMove(final Move lastMove, final Outcome outcome) {
		super.setLastMove(lastMove, outcome);
		
		// If the human player is put in check then display a toast
		if (lastMove != null) {
			// The check test uses the controller's state at the moment of the call, not anything
			// taken from lastMove.
			if (   (controller.isWhiteInCheck() && controller.isHumanPlayingWhite())
				|| (controller.isBlackInCheck() && controller.isHumanPlayingBlack())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(startup, "Check", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			// User has to move
			if (notifyMove) {
				// It vibrates when the side that just moved is not played by the human. For
				// example, if white moved and the human is not playing white, it vibrates. In a
				// human-against-human game it never does, and in an engine-against-engine game it
				// vibrates after every move.
				if (   (lastMove.getPiece().getSide().equals(Side.WHITE) && !controller.isHumanPlayingWhite())
					|| (lastMove.getPiece().getSide().equals(Side.BLACK) && !controller.isHumanPlayingBlack()))
					vibrate();
			}
		}
	}

	/** Single vibration */
	private void vibrate() {
		// Vibration
		long pattern[] = {0, 500};
		// The pattern {0, 500} starts at once and vibrates for 500 ms, and a repeat index of -1
		// plays it only once.
		Vibrator vibrator;
		vibrator = (Vibrator) startup.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
	}
}
