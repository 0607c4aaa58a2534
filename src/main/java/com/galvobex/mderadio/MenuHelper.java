/*
 * Static helpers that the station screens call to set their action bar's title, Up button and
 * colour, and to handle Up.
 */
package com.galvobex.mderadio;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu parts the station screens share.
 */
public final class MenuHelper {
	/**
	 * Only static methods; no instances are made.
	 */
	private MenuHelper() {
	}

	/** The colour of a station's action bar. */
	public static int getActionBarColor(Context context) {
		return context.getResources().getColor(R.color.action_bar);
	}

	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, CharSequence title) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setTitle(title);
	}

	/**
	 * A new ColorDrawable is made on each call, filled with the given colour value.
	 */
	public static void setActionBarColor(ActionBar actionBar, int color) {
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	/** Puts the station's colour back on the bar when the screen comes to the front again. */
	public static void refreshActionBar(ActionBar actionBar, int color) {
		// Null when the screen has no action bar; nothing is done then.
		if (actionBar != null) {
			setActionBarColor(actionBar, color);
		}
	}

	/** The station's name for texts such as "Listening to …": the screen's label. */
	public static String getStationName(Activity activity, int color) {
		return activity.getTitle().toString();
	}

	/** The items no screen handles itself: Up closes the screen. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// android.R.id.home is the item the Up button sends; returning false lets the screen
		// handle every other item.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
