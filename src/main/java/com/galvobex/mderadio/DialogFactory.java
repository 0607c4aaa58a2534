/*
 * Builds an alert titled like the activity, with a fixed error message and an OK button that only
 * dismisses it.
 */
package com.galvobex.mderadio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The screens' error dialog (dialog id 0).
 */
public final class DialogFactory {
	private DialogFactory() {
	}

	public static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getTitle())
				.setMessage(R.string.error_dialog_message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
