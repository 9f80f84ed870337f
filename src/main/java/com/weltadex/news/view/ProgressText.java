package com.weltadex.news.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * A cancelable progress dialog with a text, shown at once.
 */
public class ProgressText {

	public static Dialog show(Activity activity) {
		return ProgressDialog.show(activity, null, null, true, true);
	}

	public static Dialog show(Activity activity, int messageId) {
		return ProgressDialog.show(activity, null, activity.getString(messageId), true, true);
	}
}
