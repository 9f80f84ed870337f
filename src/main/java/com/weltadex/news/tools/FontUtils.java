/*
 * Looks up a TextView under root, gives it the default or default bold typeface, and returns it.
 * getNormal ignores its context.
 */
package com.weltadex.news.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * The app's fonts: the platform's default sans-serif, normal and bold.
 */
public class FontUtils {

	public static Typeface getNormal(Context context) {
		return Typeface.DEFAULT;
	}

	/**
	 * If no view has the id, findViewById returns null and setTypeface throws
	 * NullPointerException.
	 */
	public static TextView findNormalTextView(View root, int id) {
		TextView textView = root.findViewById(id);
		textView.setTypeface(Typeface.DEFAULT);
		return textView;
	}

	public static TextView findBoldTextView(View root, int id) {
		TextView textView = root.findViewById(id);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return textView;
	}
}
