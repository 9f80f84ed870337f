/*
 * Drives HomeActivity under Robolectric against a local NewsServer that setUp starts, alongside
 * the billing registration. The server counts logins per access token, and loads() reads that
 * count to tell when a load has completed. settle() advances the main looper until a condition
 * holds. Rows are found by category name in the list's cursor items, scrolled into view and then
 * clicked, and dialogs are read through ShadowDialog. tearDown winds down any activity that was
 * built before stopping the server.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SummaryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.NewsServer;

/** The home screen: loading, refreshing, removing and adding categories, what a load shows, deep links, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class HomeTest {

	private NewsServer server;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
	}

	@After
	public void tearDown() {
		// The controller is null when no activity was built, and also after
		// analyticsSessionReachesMixpanel has destroyed its own.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	private void start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		home = controller.get();
		// Waits until exactly one login has been counted and the list is visible.
		settle(() -> loads() == 1 && list().getVisibility() == View.VISIBLE);
	}

	/** Runs the looper with the clock going on (animations, delayed posts) until the condition holds. */
	private static void settle(Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(() -> {
			// Each check first moves the main looper's clock 100 ms ahead, so that delayed posts
			// and animations run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private ListView list() {
		return (ListView) home.findViewById(android.R.id.list);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			// Items that are not cursors, such as headers or the search row, are skipped.
			if (list().getItemAtPosition(i) instanceof Cursor) {
				Cursor c = (Cursor) list().getItemAtPosition(i);
				names.add(c.getString(c.getColumnIndex("c_name")));
			}
		}
		return names;
	}

	private int position(String name) {
		// names() counts cursor rows only, so the header count is added to get a list position. An
		// unknown name gives the header count minus one.
		return names().indexOf(name) + list().getHeaderViewsCount();
	}

	/** The list's view at the position, scrolled into sight. */
	private View shown(int position) throws Exception {
		settle(() -> {
			// Scrolls 50 pixels per step toward the position, and not at all once it is inside the
			// visible range.
			list().scrollListBy(position < list().getFirstVisiblePosition() ? -50 : position > list().getLastVisiblePosition() ? 50 : 0);
			return position >= list().getFirstVisiblePosition() && position <= list().getLastVisiblePosition();
		});
		// getChildAt indexes the visible children only, hence the subtraction.
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private View row(String name) throws Exception {
		return shown(position(name));
	}

	private int loads() {
		NewsServer.User user = server.user(new AppSettings(home).getAccessToken());
		// No user yet for this token means the app has not loaded.
		return user == null ? 0 : user.logins;
	}

	/** Whether this app sent a session to Mixpanel: an earlier test's app may still flush its own to this port. */
	private boolean sessionSent() {
		String token = new AppSettings(home).getAccessToken();
		// Only log lines that carry this app's token count.
		return server.log.stream().anyMatch(l -> l.startsWith("POST /track") && l.contains("StartSession") && l.contains(token));
	}

	private boolean pulled;

	/** Pulls the list down from its top, as a finger does, after the 5 s the list waits between refreshes. */
	private void pull() throws Exception {
		int loads = loads();
		// The first pull does not wait; later ones wait 5100 ms, which is the 5 s gap plus a
		// margin.
		Thread.sleep(pulled ? 5100 : 0);
		pulled = true;
		long t = SystemClock.uptimeMillis();
		// Eleven events at y = 0, 40, …, 400: DOWN at 0, MOVE from 40 to 360 and UP at 400, all
		// with the same time t.
		for (int y = 0; y <= 400; y += 40) {
			list().dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : y < 400 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y, 0));
		}
		// Waits for exactly one more login than before the pull.
		settle(() -> loads() == loads + 1 && list().getVisibility() == View.VISIBLE);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		// Runs the handlers the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Types the text into the search or local input once it has opened. */
	private AutoCompleteTextView type(String text) throws Exception {
		AutoCompleteTextView input = (AutoCompleteTextView) home.findViewById(R.id.input);
		settle(() -> input.getVisibility() == View.VISIBLE);
		input.setText(text);
		return input;
	}

	private void enter(String text) throws Exception {
		// IME_ACTION_SEARCH submits the text, just as the keyboard's search key does.
		type(text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes bytes as a device does
	public void firstStartListsTheServersCategories() throws Exception {
		start(null);
		// The server's ten categories in its order.
		assertEquals(List.of("Top-Themen", "Politik", "Sport", "Kultur", "Video", "Bilder", "Abstimmung", "Wetter", "Exklusiv", "Lokales"), names());
		// an inline category image whose bytes are no image leaves the row without one
		ContentValues values = new ContentValues();
		values.put("c_name", "Wetter heute");
		values.put("c_image", "data:image/png;base64,AAAA");
		// Renaming the row lets the test wait until the list shows the updated row, image
		// included.
		home.getContentResolver().update(NewsContentProvider.getUri(home, "categories"), values, "c_id = ?", new String[] { "WETTER" });
		settle(() -> names().contains("Wetter heute"));
		// The row keeps a BitmapDrawable, but one without a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) row("Wetter heute").findViewById(R.id.image)).getDrawable()).getBitmap());
	}

	@Test
	public void aSubCategoryIsChosenInTheDialogOfItsCategory() throws Exception {
		start(null);
		list().performItemClick(row("Sport"), position("Sport"), 0);
		settle(() -> dialog() != null);
		// The second entry in the dialog is expected to be the subcategory LAUF.
		dialog().getListView().performItemClick(null, 1, 1);
		// Lets the click's delayed work run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("LAUF", intent.getStringExtra("categoryId"));
		assertEquals("SPORT", intent.getStringExtra("hiddenCategoryId"));
		assertEquals("Sport", intent.getStringExtra("categoryButton.title"));
		// The intent's extras alone must be enough for the summary screen to show the
		// subcategory's article.
		Activity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
		settle(() -> TestSupport.texts(summary).contains("Marathon in München"));
	}

	@Test
	public void pullToRefreshReloads() throws Exception {
		start(null);
		pull();
		// Two logins: the launch and the pull.
		assertEquals(2, loads());
		assertEquals(10, names().size());
	}

	@Test
	public void deletedCategoryIsSentAsRemovedOnTheNextLoad() throws Exception {
		start(null);
		// A long click reveals the row's delete button.
		list().getOnItemLongClickListener().onItemLongClick(list(), row("Sport"), position("Sport"), 0);
		View delete = row("Sport").findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		settle(() -> !names().contains("Sport"));
		pull();
		// The server records the names the app reported as removed.
		assertTrue(server.user(new AppSettings(home).getAccessToken()).removed.contains("Sport"));
		assertFalse(names().contains("Sport"));
	}

	@Test
	public void searchTermAddsASearchCategory() throws Exception {
		start(null);
		// The search row is inside the list's last item.
		View searchRow = shown(list().getCount() - 1).findViewById(R.id.search_row);
		searchRow.performClick();
		// Back before the keyboard closes the empty input without adding anything.
		type("").dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(() -> home.findViewById(R.id.inputContainer).getVisibility() == View.GONE);
		searchRow.performClick();
		AutoCompleteTextView input = type("Bund");
		// "Bund" yields two suggestions, with Bundesliga second.
		settle(() -> input.getAdapter() != null && input.getAdapter().getCount() == 2);
		assertEquals("Bundesliga", input.getAdapter().getItem(1));
		// Two letters are too few for a search and only bring up a message.
		enter("Kl");
		assertEquals(home.getString(R.string.search_enter_more), message());
		enter("Klima");
		settle(() -> names().contains("Klima"));
		// Only the accepted term reaches the server.
		assertEquals(List.of("Klima"), server.user(new AppSettings(home).getAccessToken()).searches);
	}

	@Test
	public void localNameMustBeKnownAndTheFirstShowsTheCategoriesTutorial() throws Exception {
		start(null);
		list().performItemClick(row("Lokales"), position("Lokales"), 0);
		enter("Atlantis");
		assertEquals(home.getString(R.string.local_unknown, "Atlantis"), message());
		// A lower-case known name is accepted and listed as "Berlin".
		enter("berlin");
		settle(() -> names().contains("Berlin"));
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("tutorial_dialog"));
	}

	@Test
	public void offlineWithNothingStoredOffersARetry() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so it can be restored before the retry.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With a null active network, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		settle(() -> dialog() != null);
		assertEquals(home.getString(R.string.noDataMessage), message());
		// Restored before the press, so the retry can load.
		shadowOf(cm).setActiveNetworkInfo(network);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> names().size() == 10);
	}

	@Test
	public void deepLinkOpensItsCategory() throws Exception {
		// The link names article k0001, which is expected to open the summary of TOP with that
		// article's title.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("simplynews://localhost/a/k0001")));
		Intent summary = shadowOf(home).getNextStartedActivity();
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals("TOP", summary.getStringExtra("categoryId"));
		assertEquals("Neue Oper feiert Premiere", summary.getStringExtra("article.title"));
		// A second link while running causes another load and opens VOTE.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("simplynews://localhost/r/w0001")));
		settle(() -> loads() == 2 && shadowOf(home).peekNextStartedActivity() != null);
		assertEquals("VOTE", shadowOf(home).getNextStartedActivity().getStringExtra("categoryId"));
	}

	@Test
	public void eventLaterAsksAgainAndNoEndsIt() throws Exception {
		// The country code "en" is set before launch; the server's event dialog appears only in
		// the event tests, which set it.
		new AppSettings(RuntimeEnvironment.getApplication()).setCountryCode("en");
		start(null);
		settle(() -> dialog() != null);
		assertEquals("World Cup news as they happen?", message());
		// "Later" brings the question back on the next load, making two dialogs shown.
		press(DialogInterface.BUTTON_NEUTRAL);
		pull();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// "No" sends ignoreevent=worldcup on the next load, and no third dialog follows.
		press(DialogInterface.BUTTON_NEGATIVE);
		pull();
		assertEquals("ignoreevent=worldcup", server.user(new AppSettings(home).getAccessToken()).event);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void eventYesSharesThenOpensItsLinkOnceAndTheServerThanks() throws Exception {
		new AppSettings(RuntimeEnvironment.getApplication()).setCountryCode("en");
		start(null);
		settle(() -> dialog() != null);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Leaves and restarts the activity, as happens around the share chooser.
		controller.pause().stop().restart();
		// The share result opens the event's link.
		shadowOf(home).receiveResult(share, Activity.RESULT_OK, null);
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/page/about.html"));
		controller.resume();
		settle(() -> loads() == 2 && ShadowDialog.getShownDialogs().size() == 2);
		assertEquals("Thanks, World Cup news are on.", message());
		// A second share result opens nothing more.
		shadowOf(home).receiveResult(share, Activity.RESULT_OK, null);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(sessionSent());
	}

	@Test
	public void thirdCountedLoadAsksForARating() throws Exception {
		// With the stored rating at 2, the launch's load is the third counted one.
		new AppSettings(RuntimeEnvironment.getApplication()).setRating(2);
		start(null);
		settle(() -> dialog() != null);
		assertEquals("Do you like Weltadex News? Please rate it.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/page/rate.html"));
	}

	@Test
	public void analyticsSessionReachesMixpanel() throws Exception {
		start(null);
		// Pausing and stopping lets the app send its session.
		controller.pause().stop();
		settle(this::sessionSent);
		controller.destroy();
		// Already destroyed here, so tearDown must not destroy it again.
		controller = null;
	}
}
