/*
 * Opens an external chess-analysis app's board screen on the given position, passed as a FEN
 * string along with a flip flag. The paid package is targeted when it is installed, otherwise the
 * free one. If that activity cannot be started, the free package's store listing is opened instead
 * and a short toast explains what is needed. isInstalled checks a package through the package
 * manager.
 */
package com.bribetor.calreza;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import calreza.Board;
import calreza.FenGenerator;

public class AnalyzeThisStarter {
	public final static String ANALYZE_THIS_ACTIVITY	= "com.pereira.analysis.ui.BoardActivity";
	public final static String KEY_FEN				= "KEY_FEN";
	public final static String PKG_ANALYZE_THIS_FREE	= "com.pereira.analysis";
	public final static String PKG_ANALYZE_THIS_PAID	= "com.pereira.analysis.paid";
	
	public static void openPositionInAnalyzeThis(Context context, Board board, boolean whiteOnBottom) {
		String pkg = PKG_ANALYZE_THIS_FREE;
		// The free package is the default even when it is not installed; a failed launch is
		// handled by the catch below.
		if( isInstalled(context, PKG_ANALYZE_THIS_PAID))		pkg = PKG_ANALYZE_THIS_PAID;
		
		Intent intent = new Intent();
		intent.putExtra(KEY_FEN, new FenGenerator().getFEN(board, new ArrayList<>()));
		intent.putExtra("KEY_COLOR", 2);
		// The board is flipped exactly when white is not on the bottom, so whiteOnBottom=false
		// sends KEY_FLIPPED=true.
		intent.putExtra("KEY_FLIPPED", !whiteOnBottom);
		
		intent.setComponent(new ComponentName(pkg, ANALYZE_THIS_ACTIVITY));
		try {
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex) {
			try {
				// Tries the store app's market scheme first; if nothing handles it, the web store
				// URL is tried next.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PKG_ANALYZE_THIS_FREE)));
			}
			catch (ActivityNotFoundException e) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=" + PKG_ANALYZE_THIS_FREE)));
			}
			// Shown after whichever store intent was started, so the user sees why they left the
			// app.
			Toast.makeText(context, "This functionality requires 'Analyze This' to be installed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reports false only when getPackageInfo throws NameNotFoundException; a found package leaves
	 * the default true.
	 */
	public static boolean isInstalled(Context context, String pkg) {
		boolean installed = true;
	    try {
	       context.getPackageManager().getPackageInfo(pkg, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
}
