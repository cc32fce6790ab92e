/*
 * Sets up the shared Android process manager for the Ethereal executable, with strength levels
 * from 1 to 20.
 */
package com.bribetor.calreza;

import android.content.Context;

/** Ethereal Process Manager */
public class EtherealProcessManager extends AndroidProcessManager {
	public final static String EXECUTABLE = "Ethereal_8.12_uci.arm7.pie";
	public final static String NAME       = "Ethereal";
	public final static int MAX_STRENGTH  = 20;
	
	public EtherealProcessManager(Context context) {
		super(EXECUTABLE, NAME, context);
	}

	@Override
	public int getMaxStrength() {
		return MAX_STRENGTH;
	}

	@Override
	public int getMinStrength() {
		// The lowest level is 1 here, while the Stockfish and external managers start at 0.
		return 1;
	}
}
