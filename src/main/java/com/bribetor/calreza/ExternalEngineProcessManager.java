/*
 * Wraps an engine supplied through the ChessEngine support library as an AndroidProcessManager.
 * The executable's file name and display name come from that engine. The executable is copied into
 * the app's files directory when it is missing there. Strength runs from 0 to 20.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.util.Log;

import com.kalab.chess.enginesupport.ChessEngine;

import java.io.File;
import java.io.IOException;

/** External Engine Process Manager */
public class ExternalEngineProcessManager extends AndroidProcessManager {
	private final ChessEngine engine;
	public final static int MAX_STRENGTH  = 20;
	
	public ExternalEngineProcessManager(ChessEngine engine, Context context) {
		super(engine.getFileName(), engine.getName(), context);
		this.engine = engine;
	}

	@Override
	protected void ensureExecutableFileExists() throws IOException {
		// Ensure have the executable copied into app storage
		File exeFile = new File(context.getFilesDir() + "/" + engine.getFileName());
		// Copying happens only when no file of that name exists, so a file already present is
		// reused as it is.
		if (!exeFile.exists()) {
			Log.i(Constants.TAG, "Copying file for external engine " + engine.getName() + ", filename=" + engine.getFileName());
			engine.copyToFiles(context.getContentResolver(), context.getFilesDir());
		} else {
			Log.d(Constants.TAG, "Already have file for external engine " + engine.getName() + ", filename=" + engine.getFileName());
		}
	}
	
	@Override
	public int getMaxStrength() {
		return MAX_STRENGTH;
	}

	@Override
	public int getMinStrength() {
		// The lowest level is 0, while Ethereal and RobboLito start at 1.
		return 0;
	}
}
