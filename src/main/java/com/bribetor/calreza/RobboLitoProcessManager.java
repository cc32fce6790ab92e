/*
 * Sets up the shared Android process manager for the RobboLito executable, with strength levels
 * from 1 to 20.
 */
package com.bribetor.calreza;

import android.content.Context;

/** RobboLito Process Manager */
public class RobboLitoProcessManager extends AndroidProcessManager {
	public final static String EXECUTABLE = "robbolito-android";
	public final static String NAME       = "RobboLito";
	public final static int MAX_STRENGTH  = 20;
	
	public RobboLitoProcessManager(Context context) {
		super(EXECUTABLE, NAME, context);
	}

	@Override
	public int getMaxStrength() {
		return MAX_STRENGTH;
	}

	@Override
	public int getMinStrength() {
		// The lowest level is 1, the same as Ethereal, while Stockfish starts at 0.
		return 1;
	}
}
