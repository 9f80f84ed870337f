/*
 * Drives the settings screen through the real home screen against a local news server, with a
 * German locale. setUp waits for the home list to load; each test then opens the settings from the
 * home row, taps list entries by their labels and returns home. There it checks what changed in
 * AppSettings, in the content provider or on the server's user record. Home is paused while
 * settings run and resumed afterwards, which is when the app reloads and sends changes. Helpers
 * find rows by label and read the shown fragment or page.
 */
package com.weltadex.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.terlici.dragndroplist.DragNDropListView;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SettingsActivity;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import server.NewsServer;

/** The settings, opened from the home screen's settings row, against the news server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsTest {

	private NewsServer server;
	/**
	 * Kept as a controller rather than an activity so the tests can pause and resume home around
	 * the settings screen.
	 */
	private ActivityController<HomeActivity> home;
	private AppSettings app;
	private SettingsActivity settings;
	/**
	 * The server's base URL from resources, used to build the page URLs the tests expect.
	 */
	private String url;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		app = new AppSettings(home.get());
		url = home.get().getString(R.string.server_url);
		// Every test starts only once the home list shows server categories, with "Politik"
		// serving as the marker.
		TestSupport.waitFor(() -> categories().contains("Politik"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The category names the home list shows. */
	private List<String> categories() {
		ListView list = (ListView) home.get().findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Header and footer rows are not cursors and are skipped, so only category rows give
			// names.
			if (list.getItemAtPosition(i) instanceof Cursor) {
				Cursor c = (Cursor) list.getItemAtPosition(i);
				names.add(c.getString(c.getColumnIndex("c_name")));
			}
		}
		return names;
	}

	/** Taps the home screen's settings row and starts the settings screen it asks for. */
	private void openSettings() {
		home.get().findViewById(R.id.settings_row).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		// Pauses home as Android would when another screen covers it; backHome resumes it.
		home.pause();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Back on the home screen once the settings have finished. */
	private void backHome() throws Exception {
		TestSupport.waitFor(() -> {
			// Advancing the clock 100 ms on each pass lets delayed posts run, such as a finish
			// that follows an animation.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return settings.isFinishing();
		});
		// The resume is what makes home reload and send the changed settings.
		home.resume();
	}

	private Fragment screen() {
		// Pending fragment transactions only commit once the looper runs, so the lookup would
		// otherwise find the old fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private ListView list(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// Looks up the ListFragment in the given container and returns its list.
		return ((ListFragment) settings.getSupportFragmentManager().findFragmentById(id)).getListView();
	}

	/** The row labels of a settings list. */
	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Inflates a fresh row for each position with no recycled view; a row without a name
			// view yields null, so indexes stay aligned with list positions.
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			labels.add(name == null ? null : name.getText().toString());
		}
		return labels;
	}

	private static void click(ListView list, String label) {
		// A missing label gives -1, and the getView call then fails the test.
		int i = labels(list).indexOf(label);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
	}

	private void tap(String entry) {
		click(list(R.id.settings_fragment), entry);
	}

	/** Stores the brand's config with one value changed, as the server's config would bring it. */
	private void brand(String name, Object value) {
		// Serializes the stored tenant with Gson, replaces one field and parses it back through
		// Tenant.createFromJson, so the brand config changes as if the server had sent it.
		JsonObject o = new Gson().toJsonTree(app.getTenant()).getAsJsonObject();
		o.add(name, new Gson().toJsonTree(value));
		app.setTenant(Tenant.createFromJson(home.get(), o.toString()));
	}

	private String shownPage() {
		// The URL last loaded into the web view of the fragment shown in the content area.
		return shadowOf((WebView) screen().getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void listShowsTheEntriesTheBrandEnables() {
		openSettings();
		// this brand has no follow URL and no premium login
		assertEquals(Arrays.asList("Back", "Tutorial", "Categories", "Sort categories", "Country", "Notifications",
				"Rate the app", "Recommend Weltadex News", "Feedback", "About Weltadex News", "Privacy", "Terms of use"),
				labels(list(R.id.settings_fragment)));
	}

	@Test
	public void categoriesOnOffAreSentOnTheNextLoad() throws Exception {
		// Sport starts out on, so the first pass turns it off and the second turns it back on; the
		// expected add and remove values swap between passes.
		for (boolean on : new boolean[] { false, true }) {
			openSettings();
			tap("Categories");
			ListView list = list(android.R.id.content);
			TestSupport.waitFor(() -> labels(list).contains("Sport"));
			click(list, "Sport");
			assertEquals(on ? "Sport" : null, app.getAddCategories());
			assertEquals(on ? null : "Sport", app.getRemoveCategories());
			screen().getView().findViewById(R.id.close).performClick();
			// After the close button and the return home, the reload sends the pending category
			// change.
			backHome();
			// the list is empty while the load runs, and shows the categories again once it has written them
			TestSupport.waitFor(() -> server.user(app.getAccessToken()).removed.contains("Sport") != on
					&& categories().contains("Politik") && categories().contains("Sport") == on);
		}
	}

	@Test
	public void draggingACategoryStoresTheNewOrder() throws Exception {
		openSettings();
		tap("Sort categories");
		DragNDropListView list = (DragNDropListView) list(android.R.id.content);
		// Needs more than three rows, since the drag moves row 0 past rows 1 and 2 and the rows
		// after them must keep their order.
		TestSupport.waitFor(() -> list.getChildCount() > 3);
		List<String> before = labels(list);
		View handle = list.getChildAt(0).findViewById(R.id.image);
		// Touches the handle's horizontal centre at half its height inside row 0 and drops it at
		// the same offset inside row 2; with a handle 40 px tall and row 2 at top 120, y is 20 and
		// to is 140.
		int x = handle.getLeft() + handle.getWidth() / 2, y = handle.getHeight() / 2, to = list.getChildAt(2).getTop() + y;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp, giving an instant drag.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, to }, { MotionEvent.ACTION_UP, to } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], x, e[1], 0));
		}
		labels(list); // rows drawn right after the drop, with no recycled views: the dropped one lights up
		// Gives the drop 300 ms to finish and the new order time to be written.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Reads the movable, active categories back from the provider in their stored order.
		Cursor c = settings.getContentResolver().query(NewsContentProvider.getUri(settings, "settings"),
				new String[] { "c_id", "c_name", "c_position" }, "c_fixed = 0 AND c_is_active = 1", null, null);
		List<String> order = new ArrayList<>();
		Map<String, Integer> positions = new HashMap<>();
		while (c.moveToNext()) {
			order.add(c.getString(1));
			positions.put(c.getString(0), c.getInt(2));
		}
		c.close();
		// The first row lands behind the next two: before A, B, C, D becomes B, C, A, D.
		assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), order.subList(0, 3));
		assertEquals(before.subList(3, before.size()), order.subList(3, order.size()));
		// The positions stored in the provider, keyed by category id, must match those kept in
		// AppSettings.
		assertEquals(positions, app.getCategoryPositions());
	}

	@Test
	public void aCountryCodeSwitchesTheEditionAfterTheConfirmation() throws Exception {
		openSettings();
		tap("Country");
		ListView list = list(android.R.id.content);
		TestSupport.waitFor(() -> labels(list).contains("International"));
		// the footer row holds the code field, not a country
		list.performItemClick(null, list.getCount() - 1, 0);
		// Once the code field has been opened, choosing a country asks for confirmation before
		// switching.
		click(list, "International");
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& TestSupport.texts(ShadowDialog.getLatestDialog()).contains("Switch to the International edition?"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		backHome();
		// "World" appears only in the English edition's category list, so the reload has used the
		// new country.
		TestSupport.waitFor(() -> categories().contains("World"));
		assertEquals("en", server.user(app.getAccessToken()).country);
	}

	@Test
	public void theNotificationChoiceIsSentToTheServer() throws Exception {
		openSettings();
		tap("Notifications");
		click(list(android.R.id.content), "Breaking news");
		screen().getView().findViewById(R.id.close).performClick();
		// Back leaves the settings screen, so backHome sees it finishing.
		tap("Back");
		backHome();
		// The send flag is cleared once the notification choice has reached the server.
		TestSupport.waitFor(() -> !app.isSendNotifyToServer());
		assertEquals("breaking", server.user(app.getAccessToken()).notify);
	}

	@Test
	public void feedbackMailsRateAndFollowOpenTheirUrlsPagesOpenInTheBrowser() throws Exception {
		// A follow URL adds the follow entry to the list.
		brand("followUrl", url + "/page/rate.html");
		openSettings();
		tap("Feedback");
		Intent mail = shadowOf(settings).getNextStartedActivity();
		// With no mail app registered yet, the started intent is the send intent itself.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@news.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// two mail apps, neither chosen as the default: the user picks one
		ShadowPackageManager pm = shadowOf(settings.getPackageManager());
		// With the chooser forced and two matching apps, the next Feedback tap must go through a
		// chooser.
		pm.setShouldShowActivityChooser(true);
		for (String mailApp : new String[] { "org.example.mail", "org.example.post" }) {
			ComponentName send = new ComponentName(mailApp, mailApp + ".Send");
			pm.addActivityIfNotPresent(send);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("message/rfc822");
			pm.addIntentFilterForActivity(send, filter);
		}
		tap("Feedback");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
		tap("Rate the app");
		assertEquals(url + "/page/rate.html", shadowOf(settings).getNextStartedActivity().getDataString());
		String about = url + "/page/about.html";
		// The About page carries a version query, which is why pages are matched by prefix.
		String[][] pages = { { "Follow Weltadex News", url + "/page/rate.html" }, { "About Weltadex News", about + "?version=" },
				{ "Privacy", about }, { "Terms of use", about } };
		for (String[] page : pages) {
			tap(page[0]);
			assertTrue(page[0], shownPage().startsWith(page[1]));
			// Back returns from the page to the list for the next entry.
			settings.onBackPressed();
		}
	}

	@Test
	public void loginAndLogoutOfPremiumContentCallTheirPages() throws Exception {
		// Turning oauth on adds the login entry.
		brand("oauth", true);
		openSettings();
		tap("Log in");
		// The login page's path ends with the user's access token.
		String page = url + "/oauth/" + app.getAccessToken();
		assertEquals(page, shownPage());
		// what the WebView would do: send the page's form, then run its script
		HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
		// Posting the form to the server is what records the login for that token.
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write("user=anna".getBytes("UTF-8"));
		}
		assertEquals(200, form.getResponseCode());
		// The page's script reaches the app through the JavaScript interface the web view
		// registered under "Simply".
		Object js = shadowOf((WebView) screen().getView().findViewById(R.id.webView)).getJavascriptInterface("Simply");
		Method reload = js.getClass().getMethod("reloadArticles");
		// The interface's class may not be public, so the method is made accessible before the
		// call.
		reload.setAccessible(true);
		reload.invoke(js);
		backHome();
		// The app learns the logged-in user only through the reload that follows.
		TestSupport.waitFor(() -> "anna".equals(app.getOauth()));
		openSettings();
		tap("Log out");
		backHome();
		TestSupport.waitFor(() -> app.getOauth() == null);
		// Logging out also has to clear the login on the server's record.
		assertNull(server.user(app.getAccessToken()).oauth);
	}
}
