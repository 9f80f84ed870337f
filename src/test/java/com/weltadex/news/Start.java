/*
 * Launches the home screen against a local news server, using native graphics and a 360 by 640 dp
 * German screen. It waits until the list holds real rows, prints every visible text and draws the
 * decor view into target/screen.png. The server is stopped in the finally block, even when a step
 * fails.
 */
package com.weltadex.news;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.weltadex.news.view.HomeActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.NewsServer;

/** Starts the app as Android would, against the news server stand-in: prints the home screen's texts, writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE-w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		NewsServer server = TestSupport.startServer();
		try {
			TestSupport.registerBilling();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			ListView list = (ListView) home.findViewById(android.R.id.list);
			// Content rows exist only once the adapter counts more than its headers and footers.
			TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
			View root = home.getWindow().getDecorView();
			for (String text : TestSupport.texts(home)) {
				System.out.println(text);
			}
			// The bitmap takes the size of the laid-out window; PNG is lossless, so the quality
			// value of 100 has no effect.
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(screen));
			// FileOutputStream throws if the target folder does not exist.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop();
		}
	}
}
