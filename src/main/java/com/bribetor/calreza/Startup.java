/*
 * Main watch activity. It builds the board, status and control panel views, stacks them
 * vertically, applies the saved options and then starts play through ActivityHelper. The
 * ActivityHelper is created first because the views take its controller, and setViews runs before
 * start. The Options button opens WearMenu, and when that screen returns RESULT_OK the options are
 * read again from the shared preferences file.
 */
package com.bribetor.calreza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import calreza.MainController;

/** Android activity for Medita GUI */
public class Startup extends WearableActivity {
	/**
	 * The request code used for WearMenu, which onActivityResult uses to recognise that screen's
	 * result.
	 */
	private static final int WEAR_MENU = 0;
	private ActivityHelper   activityHelper;

	//
	// Activity life cycle
	//
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);

		// Set up
		activityHelper   = new ActivityHelper(this);


		// Keep screen on
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES, 0);
		// AMBIENT is the default when nothing is stored. YES turns on the screen-on flag, AMBIENT
		// turns on ambient mode, and any other value, such as NO, turns on neither.
		String prefKeepScreenOn = prefs.getString(Constants.PREF_KEEP_SCREEN_ON, Constants.AMBIENT);
		activityHelper.setScreenOnFlag(Constants.YES.equals(prefKeepScreenOn));
		if (Constants.AMBIENT.equals(prefKeepScreenOn))
			setAmbientEnabled();
		
		// Set up views
		try {
		    // The control panel is built before the status view because the StatusView constructor
		    // takes it.
		    ControlPanelView controlPanelView 	= new ControlPanelView(this, activityHelper);
		    BoardView  		 boardView 	   		= new BoardView(this);
			StatusView  	 statusView	   		= new StatusView(this, activityHelper.getController(), controlPanelView);
			activityHelper.setViews(boardView, statusView, controlPanelView);
			
			final LinearLayout mainLayout = findViewById(R.id.mainLayout);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			// The weight sum 56 equals the children's weights 1 + 10 + 45.
			mainLayout.setWeightSum(56f);

			// Configure the 3 main windows with Linear Layout
			LinearLayout.LayoutParams boardLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			boardLayout.topMargin = 0;
			boardLayout.bottomMargin = 0;
			boardLayout.leftMargin = 0;
			boardLayout.rightMargin = 0;
			
			// Force board to be square
			int width = getScreenWidth();
			// On a round screen the board side becomes width / √2, the largest square that fits
			// inside the circle. For example, a width of 390 gives sqrt(76050) ≈ 275.8, which the
			// cast truncates to 275.
			boolean isScreenRound = getResources().getConfiguration().isScreenRound();
			if (isScreenRound)
				width = (int) Math.sqrt(width * width / 2.0);
			// Setting the width and height explicitly replaces MATCH_PARENT and makes the board
			// square.
			boardLayout.height = width;
			boardLayout.width = width;			

			boardView.setLayoutParams(boardLayout);
			boardView.requestFocus();
			// Indexes 0, 1 and 2 put the views in the order board, status, control panel.
			mainLayout.addView(boardView, 0);

			LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 10f);
			statusLayout.topMargin = 0;
			statusLayout.bottomMargin = 0;
			// With a height of 0, the status view's height comes from its weight of 10 out of 56.
			statusLayout.height = 0;
	
			statusView.setLayoutParams(statusLayout);
			mainLayout.addView(statusView, 1);

			LinearLayout.LayoutParams controlPanelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 45f);
			controlPanelLayout.topMargin = 0;
			controlPanelLayout.bottomMargin = 0;
			// With a height of 0, the control panel's height comes from its weight of 45 out of
			// 56.
			controlPanelLayout.height = 0;

			controlPanelView.setLayoutParams(controlPanelLayout);
			mainLayout.addView(controlPanelView, 2);

			Button buttonOptions = findViewById(R.id.buttonOptions);
			buttonOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayMenu();

				}
			});

			// Options are applied before start so the first game already uses them.
			updateControlsFromPrefs();

			// Set things in motion
			activityHelper.start();
			
		} catch (Exception e) {
			// Any failure while setting up the views goes to the helper, and start is then never
			// reached.
			activityHelper.handleException(e);
		}

	}
	
	@Override
    public void onDestroy() {
        // The helper is stopped before the activity's own teardown.
        activityHelper.stop();
        super.onDestroy();
    }

    private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The smaller of the two display dimensions is used, so the square board fits in either
		// orientation.
		return Math.min(dm.widthPixels, dm.heightPixels);
	}


	private void displayMenu() {
		Intent i = new Intent(this, WearMenu.class);
		startActivityForResult(i, WEAR_MENU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper receives every result, whatever its request or result code, and only an OK
		// result from WearMenu refreshes the controls.
		activityHelper.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case WEAR_MENU:
			updateControlsFromPrefs();
			break;
		}
	}

	private void updateControlsFromPrefs() {
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES, 0);

		// Each option has a default for when its key is missing. Debug info, auto-adjust and both
		// notifications default to off, the minimum move time defaults to on
		// (DEFAULT_MIN_MOVE_TIME, or 0 when off), and the board defaults to not flipped.
		activityHelper.getStatusView().setShowDebugInfo(prefs.getBoolean(Constants.PREF_SHOW_DEBUG_INFO, false));

		// Minimum move time
		activityHelper.getController().setMinTime(prefs.getBoolean(Constants.PREF_MIN_MOVE_TIME, true) ? MainController.DEFAULT_MIN_MOVE_TIME : 0);

		// Auto adjust strength
		activityHelper.getController().setAutoAdjustWhiteStrength(prefs.getBoolean(Constants.PREF_AUTO_ADJUST_WHITE_STRENGTH, false));
		activityHelper.getController().setAutoAdjustBlackStrength(prefs.getBoolean(Constants.PREF_AUTO_ADJUST_BLACK_STRENGTH, false));

		// Notify
		activityHelper.getStatusView().setNotifyMove(prefs.getBoolean(Constants.PREF_NOTIFY_MOVE, false));
		activityHelper.getStatusView().setNotifyGameOver(prefs.getBoolean(Constants.PREF_NOTIFY_GAME_OVER, false));

		// Flip board
		activityHelper.getControlPanelView().setIsWhitePlayingUp(!prefs.getBoolean(Constants.PREF_FLIP_BOARD, false));
	}
}
