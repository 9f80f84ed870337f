// Stands in for GrabIt of the openaphid android-flip library: draws a view into a new bitmap.
package com.aphidmobile.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GrabIt {
	public static Bitmap takeScreenshot(View view, Bitmap.Config config) {
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}
}
