/*
 * Sets up the shared Android process manager for the Stockfish executable, with strength levels
 * from 0 to 20.
 */
package com.bribetor.calreza;

import android.content.Context;

/** Stockfish Process Manager */
public class StockfishProcessManager extends AndroidProcessManager {
	public final static String EXECUTABLE = "stockfish-10-armv7";
	public final static String NAME       = "Stockfish";
	public final static int MAX_STRENGTH  = 20;
	
	public StockfishProcessManager(Context context) {
		super(EXECUTABLE, NAME, context);
	}

	@Override
	public int getMaxStrength() {
		return MAX_STRENGTH;
	}

	@Override
	public int getMinStrength() {
		// The lowest level is 0, the same as the external engine manager, while Ethereal and
		// RobboLito start at 1.
		return 0;
	}
}
