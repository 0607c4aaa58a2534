/*
 * Gives a screen's action bar title: always the activity's own title, whichever kind of screen
 * asks for it.
 */
package com.galvobex.mderadio;

import android.app.Activity;

/**
 * Makes the action bar's title for a screen: its station's name, as the manifest labels it.
 */
public final class ActionBarHelper {
	/** The kind of screen ("list" for a station's track list) doesn't change the title yet. */
	public CharSequence getTitle(Activity activity, String kind) {
		return activity.getTitle();
	}
}
