/*
 * Opening list screen. It inflates the showopenings layout through the base onCreate, hands the
 * list, search box and clear button to the base class, and then hides the search box and clear
 * button so that only the list is shown.
 */
package com.bribetor.calreza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class ShowOpenings extends BaseShowOpenings {
	
	/**
	 * The lint warning is suppressed because the superclass is reached through its onCreate
	 * overload that also takes a layout id.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.showopenings);
		
		ListView     lvOpenings 	= findViewById(R.id.lvOpenings);
		EditText	 editSearch 	= findViewById(R.id.editSearchOpening);
		Button       buttonClear 	= findViewById(R.id.buttonClear);
		
		setControls(lvOpenings, editSearch, buttonClear);

		// Not using search or clear
		editSearch.setVisibility(View.GONE);
		buttonClear.setVisibility(View.GONE);
	}	
}
