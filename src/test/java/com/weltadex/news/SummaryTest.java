/*
 * Tests a category's summary pages by starting the home screen on a local news server's data and
 * tapping a category. The summary screen is then built from the intent home started. open() finds
 * the flip view, through which each test reads the shown page, flips pages and sends taps. run()
 * advances the main looper's clock so that flip animations and delayed posts finish. The tests
 * check page texts, the stored position, loading more after a share, similar articles, the share
 * menu and loyalty points. The server is started fresh for each test.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.ArticlesActivity;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SummaryActivity;
import com.weltadex.news.view.adapter.ArticleSummaryAdapter;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.NewsServer;

/** Issue 7: a category's summaries, started from the home screen on the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w360dp-h640dp")
public class SummaryTest {

	private NewsServer server;
	/**
	 * Set by open(), together with the summary screen and its flip view.
	 */
	private HomeActivity home;
	private SummaryActivity summary;
	private FlipViewController flip;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void openCategoryShowsFirstSummary() throws Exception {
		open("Politik");
		assertEquals("Bundestag beschließt Klimapaket", text(R.id.title));
		assertTrue(text(R.id.text).startsWith("Nach langer Debatte"));
		// The page counter counts from 1, for example "1 / 4".
		assertEquals("1 / 4", text(R.id.page));
	}

	/** Issue 16: the hyphens inserted for the summary's width end its lines on the page. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void insertedHyphensEndTheSummarysLines() throws Exception {
		open("Politik");
		// Native graphics are needed here so the text view lays out real line breaks.
		TextView view = (TextView) flip.getSelectedView().findViewById(R.id.text);
		String text = view.getText().toString();
		int hyphens = 0;
		for (int line = 0; line < view.getLineCount(); line++) {
			// The text of a single laid-out line, cut out of the full text by the layout's start
			// and end offsets.
			String shown = text.substring(view.getLayout().getLineStart(line), view.getLayout().getLineEnd(line));
			// A hyphen followed by a zero-width space marks an inserted hyphen, which must only
			// ever end a line.
			if (shown.contains("-\u200B")) {
				assertTrue(shown, shown.endsWith("-\u200B"));
				hyphens++;
			}
		}
		assertTrue(text, hyphens > 0);
	}

	@Test
	public void flipKeepsPositionInCategoryRow() throws Exception {
		open("Politik");
		flip.flipForward();
		// Lets the flip animation end before the new page is read.
		run(1000);
		assertEquals("Wahl in Berlin: Ergebnis steht fest", text(R.id.title));
		assertEquals("2 / 4", text(R.id.page));
		// Reads the politics category's last position from the provider; after one flip it is 2,
		// matching the shown "2 / 4".
		Cursor c = home.getContentResolver().query(ContentUris.withAppendedId(NewsContentProvider.getUri(home, "categories"), 0),
				new String[] { "c_last_position" }, "c_id=?", new String[] { "POL" }, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
	}

	@Test
	public void page11LoadsMoreArticlesAfterPremiumCheck() throws Exception {
		TestSupport.registerShareApps();
		open("Politik");
		// The page that loads more articles holds a button as its first child, and ad pages may
		// come before it.
		flipUntil(() -> ((ViewGroup) flip.getSelectedView()).getChildAt(0) instanceof Button);
		Button more = (Button) ((ViewGroup) flip.getSelectedView()).getChildAt(0);
		more.performClick();
		// Waits for both the dialog fragment and the dialog it creates.
		TestSupport.waitFor(() -> dialog("simple_dialog") != null && dialog("simple_dialog").getDialog() != null);
		((AlertDialog) dialog("simple_dialog").getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The dialog's neutral button leads to a share chooser started for a result.
		TestSupport.waitFor(() -> shadowOf(summary).peekNextStartedActivityForResult() != null
				&& Intent.ACTION_CHOOSER.equals(shadowOf(summary).peekNextStartedActivityForResult().intent.getAction()));
		Intent share = shadowOf(summary).getNextStartedActivityForResult().intent;
		// Returning RESULT_OK as if the share had been done is what lets the app load more
		// articles.
		shadowOf(summary).receiveResult(share, Activity.RESULT_OK, null);
		// The summary cursor grows from four articles to six once the server has granted the extra
		// content.
		TestSupport.waitFor(() -> ((ArticleSummaryAdapter) flip.getAdapter()).getCursor().getCount() == 6);
		flipUntil(() -> "Rente: Kommission legt Bericht vor".equals(text(R.id.title)));
		assertEquals("5 / 6", text(R.id.page));
		assertEquals(3, server.user(new AppSettings(summary).getAccessToken()).premium);
	}

	@Test
	public void similarArticlesListTheCluster() throws Exception {
		open("Politik");
		// The similar-articles button starts the list of articles in the same cluster.
		flip.getSelectedView().findViewById(R.id.similarArticles).performClick();
		TestSupport.waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
		Intent intent = shadowOf(summary).getNextStartedActivity();
		assertEquals(ArticlesActivity.class.getName(), intent.getComponent().getClassName());
		ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> TestSupport.texts(articles).contains("Was das Klimapaket für Mieter heißt"));
		assertTrue(TestSupport.texts(articles).contains("Opposition: Klimapaket nicht bezahlt"));
	}

	@Test
	public void contextMenuSharesArticle() throws Exception {
		TestSupport.registerShareApps();
		open("Politik");
		// A first tap opens the menu, and back has to close it again.
		tap();
		dialog("menu_dialog").getDialog().onBackPressed();
		run(1000);
		assertNull(dialog("menu_dialog"));
		tap();
		dialog("menu_dialog").getDialog().findViewById(R.id.menu_share).performClick();
		run(1000);
		// The chooser's main intent is for mail, and its first initial intent is for the notes
		// app, since mail was registered first.
		Intent chooser = shadowOf(summary).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Intent notes = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		// The article link the shared texts have to end with, built from the server's port.
		String link = "http://localhost:" + TestSupport.PORT + "/a/p0001";
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Bundestag beschließt Klimapaket: Nach langer Debatte"));
		assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nach langer Debatte"));
		assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
		String body = TestSupport.mailBody(chooser);
		assertTrue(body.startsWith("Bundestag beschließt Klimapaket: Nach langer Debatte"));
		// The mail body ends with the German "read more" label followed by the link.
		assertTrue(body.endsWith(" Weiterlesen: " + link));
	}

	@Test
	public void loyaltyPointTappedIsStoredAndSent() throws Exception {
		open("Politik");
		flip.flipForward();
		run(1000);
		flip.getSelectedView().findViewById(R.id.loyaltyPoint).performClick();
		// Gives the tap three seconds, so the point is stored before home is checked.
		run(3000);
		assertEquals("lp001", new AppSettings(home).getLoyaltyPoints());
		summary.onBackPressed();
		run(2000);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		long t = SystemClock.uptimeMillis();
		// A pull-down gesture from y=5 to y=605 in 40 px steps (45, 85 and so on up to 605,
		// fifteen moves) refreshes home, which sends the stored points.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 45; y <= 605; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 605, 0));
		run(100);
		String token = new AppSettings(home).getAccessToken();
		TestSupport.waitFor(() -> server.user(token).points.contains("lp001"));
	}

	/**
	 * Builds home, waits for the named category row and taps it, then builds the summary screen
	 * from the intent home started.
	 */
	private void open(String name) throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> row(list, name) != null);
		View row = row(list, name);
		// The position comes from the row view itself, so header rows are counted correctly.
		list.performItemClick(row, list.getPositionForView(row), 0);
		summary = Robolectric.buildActivity(SummaryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		flip = findFlip(summary.getWindow().getDecorView());
		// Waits for a first page, then lets layout and animations settle.
		TestSupport.waitFor(() -> flip.getSelectedView() != null);
		run(1000);
	}

	/** Flips forward, past ad pages, until the shown page fits. */
	private void flipUntil(Callable<Boolean> page) throws Exception {
		// Flips at most eight times; the assertion after the loop fails the test if no page
		// matched.
		for (int i = 0; i < 8 && !page.call(); i++) {
			flip.flipForward();
			run(1000);
		}
		assertTrue(page.call());
	}

	/**
	 * Searches only the attached child views, so a row scrolled off the screen is not found.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (t != null && name.contentEquals(t.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search of the view tree for the first flip view.
	 */
	private static FlipViewController findFlip(View v) {
		if (v instanceof FlipViewController) {
			return (FlipViewController) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				FlipViewController f = findFlip(((ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private String text(int id) {
		TextView t = (TextView) flip.getSelectedView().findViewById(id);
		// Null when the shown page has no such view, as on an ad page.
		return t == null ? null : t.getText().toString();
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** A tap on the summary text, as the finger gives it to the flip view. */
	private void tap() {
		int[] at = new int[2];
		flip.getSelectedView().findViewById(R.id.text).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		run(1000);
		// The tap must have opened the context menu dialog.
		assertNotNull(dialog("menu_dialog"));
	}

	/** Lets the main looper's clock run (animations, delayed posts). */
	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
