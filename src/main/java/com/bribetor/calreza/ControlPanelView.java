/*
 * Builds the watch control panel by inflating the controlpanel layout into this view and finding
 * its buttons, player and opening labels, and strength seek bars. All of these except the flip
 * button are handed to the base class through setControls. The flip button is handled here: it
 * toggles the board orientation and saves it. getShowOpeningsClass tells the base class to use
 * ShowOpenings as its opening list screen.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bribetor.misc.PreferencesUtils;

public class ControlPanelView extends BaseControlPanelView {
	
	public ControlPanelView(final Startup startup, ActivityHelper activityHelper) {
		super(startup, activityHelper.getController(), -1);
		LayoutInflater li = (LayoutInflater) startup.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the layout is inflated with this view as the root, the lookups through v and the
		// direct findViewById calls below search the same children.
		View v = li.inflate(R.layout.controlpanel, this);
		
		// Find and initialise controls
		Button buttonNewGame  	   = v.findViewById(R.id.buttonNewGame);
		Button buttonFlip	  	   = v.findViewById(R.id.buttonFlipBoard);
		Button buttonUndoAllMoves  = v.findViewById(R.id.buttonUndoAllMoves);
		Button buttonUndo  	       = v.findViewById(R.id.buttonUndo);
		Button buttonForward       = v.findViewById(R.id.buttonForward);
		Button buttonFastForward   = v.findViewById(R.id.buttonFastForward);

		TextView textPlayerWhite   = findViewById(R.id.textPlayerWhite);
		TextView textPlayerBlack   = findViewById(R.id.textPlayerBlack);
		TextView textOpening   	   = findViewById(R.id.textOpening);

		SeekBar  sbStrengthWhite = v.findViewById(R.id.sbStrengthWhite);
		TextView textStrengthWhite = v.findViewById(R.id.textStrengthWhite);
		SeekBar  sbStrengthBlack = v.findViewById(R.id.sbStrengthBlack);
		TextView textStrengthBlack = v.findViewById(R.id.textStrengthBlack);

		setControls(textPlayerWhite, textPlayerBlack, textStrengthWhite, textStrengthBlack, sbStrengthWhite, sbStrengthBlack, textOpening,
												      buttonNewGame, buttonUndoAllMoves, buttonUndo, buttonForward, buttonFastForward);		

		// Flip button
		buttonFlip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The orientation is toggled first, so the isWhitePlayingUp field read in the next
				// line already holds the new value.
				setIsWhitePlayingUp(!isWhitePlayingUp());
				// The saved value is the inverse of isWhitePlayingUp, which matches how Startup
				// negates PREF_FLIP_BOARD when it reads it back.
				PreferencesUtils.savePreference(startup, Constants.PREF_FLIP_BOARD, !isWhitePlayingUp);
			}
		});
	}

	@Override
	protected Class<? extends BaseShowOpenings> getShowOpeningsClass() {
		// The base class gets this activity class for its opening list.
		return ShowOpenings.class;
	}
}
