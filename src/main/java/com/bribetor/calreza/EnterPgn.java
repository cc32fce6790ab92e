/*
 * Lets the user type an opening, adds it to the opening list held by the MainController singleton
 * when OK is pressed, and returns the opening's name to the caller under DESCRIPTION. Text
 * containing "[WHITE" in any case is read as a full PGN with headers. Other text needs a
 * description and is stored as ":description:moves". Cancel finishes without setting a result.
 */
package com.bribetor.calreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.bribetor.dialog.Dialogs;

import java.io.StringReader;

import calreza.MainController;
import calreza.Util;
import calreza.openings.Opening;

public class EnterPgn extends Activity {
	public static final String DESCRIPTION = "description";

	private EditText edDescription, edNotation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_pgn);

		edDescription = findViewById(R.id.editDescription);
		edNotation = findViewById(R.id.editNotation);
		
		Button buttonOk = findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(v -> {
			EnterPgn.this.parsePGN();
		});

		Button buttonCancel = findViewById(R.id.buttonCancel);
		// Finishing without setResult leaves the caller's default result, so no opening name is
		// returned.
		buttonCancel.setOnClickListener(v -> EnterPgn.this.finish());
	}

	private void parsePGN() {
		String description = edDescription.getText().toString().trim();
		String pgn = Util.cleanPGN(edNotation.getText().toString());

		Opening op = null;

		// Every exception, including the empty-notation one thrown here, goes to the alert below,
		// and the activity stays open for correction.
		try {
			if (pgn.length() == 0)
				throw new IllegalArgumentException("Please enter notation e.g. 1. e4 e5 2. Nf3 Nc6, or a PGN");
			
			// Uppercasing matches a header such as [White "x"] as well as [WHITE "x"].
			if (pgn.toUpperCase().contains("[WHITE"))
				op = MainController.getInstance().getOpenings().addOpeningFromReader(new StringReader(pgn));
			else {
				// A blank description shows an alert and leaves op null, so no result is set.
				if (description.trim().length() > 0)
					op = MainController.getInstance().getOpenings().addOpening(":" + description + ":" + pgn);
				else Dialogs.displayAlert("Error", "Please enter a description, or a PGN with full details", this);
			}

			// The result is set and the activity closed only when an opening was actually added.
			if (op != null) {
				Intent intent = new Intent();
				intent.putExtra(DESCRIPTION, op.getName());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		catch(Exception ex) {
			Log.e("Medita", "Error parsing PGN", ex);
			Dialogs.displayAlert("Error", "Error parsing PGN: " + ex.getMessage(), this);
		}
	}
}
