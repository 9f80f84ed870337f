/*
 * One NewsServer serves the whole class; before each test its log is cleared and a fresh app
 * process is simulated. Static helpers walk the UI the way a reader would: home taps a category
 * found by its cursor's c_name, summary waits for the first flip page, open taps the shown page's
 * content type, build turns the last started intent into a running activity, and find searches the
 * view tree depth first. playAd drives the shadow video player through the VAST pre-roll. The
 * tests then check each screen's texts, loaded URLs and the server's request log.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.view.ArticleViewActivity;
import com.weltadex.news.view.ArticlesActivity;
import com.weltadex.news.view.BrowserTurnOverActivity;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.ReaderActivity;
import com.weltadex.news.view.ui.SensorImageView;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import server.NewsServer;

/** The article screens, each opened from a summary page as a reader opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ArticleTest {

	private static NewsServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestSupport.startServer();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** A device runs each test in a fresh process; here the app's image loader would outlive a test with a reply lost in its queue. */
	@Before
	public void fresh() throws Exception {
		// Clearing the log means the containsAll checks in playAd can only match requests made by
		// the current test.
		server.log.clear();
		TestSupport.freshProcess();
	}

	@Test
	public void readerShowsPageOneOfTwoAndTheNextOnASwipe() throws Exception {
		Activity reader = open(summary("Kultur"), ReaderActivity.class).get();
		FlipViewController flip = flip(reader);
		TestSupport.waitFor(() -> flip.getSelectedView() != null);
		List<String> texts = TestSupport.texts(reader);
		assertTrue(texts.toString(), texts.contains("1 / 2") && texts.toString().contains("Das Haus war ausverkauft."));
		long t = SystemClock.uptimeMillis();
		// Builds a right-to-left swipe: down at 90% of the width, moves at 65% and 40%, up at 15%,
		// with events 20 ms apart.
		for (int i = 0; i < 4; i++)
			flip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, flip.getWidth() * (0.9f - i * 0.25f), flip.getHeight() / 2, 0));
		// Advancing one second lets the flip animation finish before the page texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		texts = TestSupport.texts(reader);
		assertTrue(texts.toString(), texts.contains("2 / 2") && !texts.contains("1 / 2") && texts.toString().contains("Die nächsten Aufführungen sind im Juli."));
	}

	@Test
	public void videoFiresTheVastTrackingThenPlaysTheContent() throws Exception {
		ActivityController<? extends Activity> video = open(summary("Video"), ArticleViewActivity.class);
		ShadowVideoView player = playAd(video.get());
		// Ending the pre-roll should switch the player to the article's own clip once 200 ms have
		// passed.
		player.getOnCompletionListener().onCompletion(new MediaPlayer());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith("/media/clip.mp4"));
	}

	@Test
	public void closingTheVideoWhileItsVastLoadsOrDuringThePreRollStopsIt() throws Exception {
		Activity summary = summary("Video");
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e); // a device ends the app
		try {
			synchronized (server) { // the server answers the VAST request only once the video is closed
				// The first video is paused, stopped and destroyed while the server's lock is
				// held, so its VAST reply can only arrive after the screen is gone.
				open(summary, ArticleViewActivity.class).pause().stop().destroy();
			}
			// These pauses give the background reply time to arrive and to crash, if it does, into
			// the handler installed above.
			Thread.sleep(600);
			ActivityController<? extends Activity> video = open(summary, ArticleViewActivity.class);
			playAd(video.get());
			// The second case closes the video during the pre-roll itself, after its tracking has
			// started.
			video.get().findViewById(R.id.close).performClick();
			video.pause().stop().destroy();
			Thread.sleep(600);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Any uncaught exception on any thread during either case fails the test here.
		assertNull(crash[0]);
	}

	@Test
	public void galleryShowsImagesWithCaptionsAndPageNumbers() throws Exception {
		Activity gallery = open(summary("Bilder"), ArticleViewActivity.class).get();
		ViewPager pager = find(gallery.getWindow().getDecorView(), ViewPager.class);
		// The pager also keeps the neighbouring page, so the captions of pages 1 and 2 are both
		// present at the start.
		TestSupport.waitFor(() -> TestSupport.texts(gallery).containsAll(List.of("1 / 3", "Sonnenaufgang am Hafen", "2 / 3", "Wald im Frühling")));
		pager.setCurrentItem(2);
		TestSupport.waitFor(() -> TestSupport.texts(gallery).containsAll(List.of("3 / 3", "Blick auf die See")));
		// Every page the pager still holds must end up drawing the server's image, not just the
		// current one.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View image = find(pager.getChildAt(i), SensorImageView.class);
			Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
			TestSupport.waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Volley hands images over after 100 ms
				image.draw(new Canvas(screen));
				return shadowOf(screen).getDescription().contains("Bitmap for 74 bytes"); // the server's image
			});
		}
	}

	@Test
	public void linkArticleShowsItsLinkInTheBrowser() throws Exception {
		Activity browser = open(summary("Politik"), ArticleViewActivity.class).get();
		assertEquals("http://localhost:" + TestSupport.PORT + "/page/article.html", shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void linkCategoryTurnsOverIntoTheBrowser() throws Exception {
		// A link category starts BrowserTurnOverActivity straight from the home screen, without
		// any summary in between.
		Activity browser = build(home("Wetter"), BrowserTurnOverActivity.class).get();
		assertEquals("http://localhost:" + TestSupport.PORT + "/page/weather.html", shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		assertTrue(TestSupport.texts(browser).contains("Wetter"));
	}

	@Test
	public void similarArticlesListTheClusterAndOpenOne() throws Exception {
		Activity summary = summary("Politik");
		flip(summary).getSelectedView().findViewById(R.id.similarArticles).performClick();
		// Waits for the next activity to start, since the start is not assumed to happen within
		// the click itself.
		TestSupport.waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
		Activity similar = build(summary, ArticlesActivity.class).get();
		ListView list = find(similar.getWindow().getDecorView(), ListView.class);
		TestSupport.waitFor(() -> list.getChildCount() == 2);
		assertTrue(TestSupport.texts(similar).containsAll(List.of("Opposition: Klimapaket nicht bezahlt", "Was das Klimapaket für Mieter heißt")));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Activity article = build(similar, ArticleViewActivity.class).get();
		// The article screen gets a content URI; reading its row and comparing a_title with the
		// tapped row's title shows that the chosen article was opened.
		Cursor row = article.getContentResolver().query(article.getIntent().getData(), null, null, null, null);
		row.moveToFirst();
		assertEquals(((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString(), row.getString(row.getColumnIndex("a_title")));
		row.close();
	}

	/** Waits for the VAST pre-roll, plays a quarter of it as the device's player would, and waits for its tracking. */
	static ShadowVideoView playAd(Activity video) throws Exception {
		VideoView view = find(video.getWindow().getDecorView(), VideoView.class);
		ShadowVideoView player = shadowOf(view);
		TestSupport.waitFor(() -> player.getVideoURIString() != null);
		assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith("/media/ad.mp4"));
		// A duration of 1000 and a seek to 250 put the player a quarter of the way in before
		// onPrepared is called, as a device's player would.
		player.setDuration(1000);
		view.seekTo(250);
		player.getOnPreparedListener().onPrepared(new MediaPlayer());
		// The impression and start hits are sent asynchronously, so the test polls the log rather
		// than checking it once.
		TestSupport.waitFor(() -> server.log.containsAll(List.of("GET /t/vast?event=impression", "GET /t/vast?event=start")));
		return player;
	}

	/** Opens the category named so from the home screen and waits for its first summary page. */
	static Activity summary(String name) throws Exception {
		// Passing null skips the class check, since the category's type decides which screen the
		// home screen starts.
		Activity summary = build(home(name), null).get();
		TestSupport.waitFor(() -> flip(summary) != null && flip(summary).getSelectedView() != null);
		return summary;
	}

	/** Taps the home screen's category named so. */
	static Activity home(String name) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Waits until the list holds at least one real item besides its header and footer views.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		int pos = 0;
		// Positions whose item is null are skipped; the loop stops at the first row whose c_name
		// equals the name.
		for (Cursor c; (c = (Cursor) list.getItemAtPosition(pos)) == null || !name.equals(c.getString(c.getColumnIndex("c_name"))); )
			pos++;
		// Selecting the row and idling the looper lays it out, so it exists as a child at its
		// position minus the first visible position.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		return home;
	}

	/** Opens the shown summary's article as a tap on its content type does. */
	static ActivityController<? extends Activity> open(Activity summary, Class<? extends Activity> screen) throws Exception {
		flip(summary).getSelectedView().findViewById(R.id.contentType).performClick();
		return build(summary, screen);
	}

	/** Builds the activity the given one started last, checking its class when one is given. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> build(Activity from, Class<? extends Activity> screen) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started activity is built
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (screen != null)
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The class comes from the intent's component, so build also works when screen is null.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	static FlipViewController flip(Activity activity) {
		return find(activity.getWindow().getDecorView(), FlipViewController.class);
	}

	/**
	 * Checks the view itself first and then its children in order, depth first, returning the
	 * first match or null when none is found.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
