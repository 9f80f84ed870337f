/*
 * Each test calls open with an ad settings object. That copies the stub server data into a
 * temporary directory, puts the settings into its ads.json, starts a NewsServer on the copy and
 * goes from the home screen into the "Politik" summaries. The helpers then flip pages (next), wait
 * for inline ads (ready), pick the tracking requests out of the server log (tracked) and list the
 * dialogs still showing (popups). Every test starts its own server, so the server is stopped after
 * each one.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.ad.JsonAdView;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.BrowserActivity;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SummaryActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.NewsServer;

/** Summary ads in the category "Politik" (4 articles), as the server's ad settings place them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AdsTest {

	private NewsServer server;
	private SummaryActivity summary;
	private FlipViewController flip;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** Serves a copy of the server's data whose ads.json holds these ad settings, and opens the category's summaries from home. */
	private void open(String settings) throws Exception {
		// Files.walk lists a directory before its contents, so each directory is created before
		// its files are copied into it; the root is skipped because the temporary directory
		// already exists.
		Path src = Paths.get("stubs/server/data"), dir = Files.createTempDirectory("ads");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : files.collect(Collectors.toList())) {
				if (!p.equals(src)) {
					Files.copy(p, dir.resolve(src.relativize(p).toString()));
				}
			}
		}
		Path ads = dir.resolve("ads.json");
		// Without DOTALL, the greedy ".*" runs only to the last "}" on the same line, so the
		// settings object is replaced only when it sits on one line of ads.json.
		Files.writeString(ads, Files.readString(ads).replaceFirst("\"settings\": \\{.*\\}", "\"settings\": " + settings));
		server = TestSupport.startServer(dir.toFile());
		TestSupport.registerBilling();
		new AppSettings(RuntimeEnvironment.getApplication()).setShowTutorialSwipe(false); // tutorial seen before: the only dialogs are ads
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		ArrayList<View> found = new ArrayList<>();
		// Polls until the home list has loaded a view whose text contains the category name.
		TestSupport.waitFor(() -> {
			list.findViewsWithText(found, "Politik", View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		View row = found.get(0);
		// The match is a text view inside a row; the loop climbs to the list's direct child
		// because performItemClick needs the row and its position.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		list.performItemClick(row, list.getPositionForView(row), 0);
		// The shadow records the intent that the click started; building SummaryActivity from it
		// runs the screen with the same extras.
		summary = Robolectric.buildActivity(SummaryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Takes the first child of the summary fragment's root view as the flip controller.
		flip = (FlipViewController) ((ViewGroup) summary.getSupportFragmentManager().findFragmentById(R.id.summary_fragment).getView()).getChildAt(0);
		TestSupport.waitFor(() -> flip.getSelectedView() != null);
	}

	/** Waits until an inline ad is ready for the page (Volley's image loader answers after 100 ms). */
	private void ready(int page) throws Exception {
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper by 100 ms so Volley's delayed reply gets
			// delivered; the test treats a null adapter item at the page as the sign that the ad
			// is ready.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return flip.getAdapter().getItem(page) == null;
		});
	}

	/** Flips to the next page and lets the flip end. */
	private View next() {
		int page = flip.getSelectedItemPosition() + 1;
		flip.flipForward();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The flip must have moved exactly one page, so every call stands for one step forward.
		assertEquals(page, flip.getSelectedItemPosition());
		return flip.getSelectedView();
	}

	private List<String> tracked() {
		// Tracking calls are the GET requests under /t/ in the server's request log.
		return server.log.stream().filter(l -> l.startsWith("GET /t/")).collect(Collectors.toList());
	}

	private List<Dialog> popups() {
		// getShownDialogs keeps dialogs that have been dismissed, so this list holds only the ones
		// still on screen.
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
	}

	@Test
	public void jsonAdsComeAtTheirPagesTrackWhenShownAndOpenTheirLink() throws Exception {
		// The test expects ads at positions 2 and 4: the first at adsummarypos, the next after
		// adsummarydis article, and adsummary caps them at two.
		open("{ \"adtype\": \"json\", \"adservertype\": \"NewsServer\", \"adsummary\": 2, \"adsummarypos\": 2, \"adsummarydis\": 1 }");
		List<Boolean> ads = new ArrayList<>();
		View ad = null;
		for (int page = 1; page <= 4; page++) {
			if (page == 2 || page == 4) {
				ready(page);
				// page / 2 gives ad1 for page 2 and ad2 for page 4; neither may be tracked before
				// its page is flipped to.
				assertFalse(tracked().contains("GET /t/view?ad=ad" + page / 2 + "&zone=Politik"));
			}
			ad = next();
			ads.add(ad instanceof JsonAdView);
		}
		assertEquals(List.of(false, true, false, true), ads);
		// Views are tracked only once they are shown, so both requests appear after the flips, in
		// page order.
		TestSupport.waitFor(() -> tracked().size() == 2);
		assertEquals(List.of("GET /t/view?ad=ad1&zone=Politik", "GET /t/view?ad=ad2&zone=Politik"), tracked());

		// ad holds the last flipped view, the second ad, so the click must open its link in
		// BrowserActivity and send a click hit for ad2.
		ad.performClick();
		Intent intent = shadowOf(summary).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		String link = summary.getString(R.string.server_url) + "/page/ad.html";
		assertEquals(link, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
		TestSupport.waitFor(() -> tracked().contains("GET /t/click?ad=ad2"));
	}

	@Test
	public void dfpInterstitialShowsAsPopupAtItsPageUpToAdsummary() throws Exception {
		// A dfp ad is not an inline page: the test expects a popup when position 2 is reached and
		// a normal view on that page.
		open("{ \"adtype\": \"dfp\", \"adsummaryid\": \"/6499/summary\", \"adsummary\": 1, \"adsummarypos\": 2, \"adsummarydis\": 0 }");
		next();
		assertEquals(0, popups().size());
		assertFalse(next() instanceof JsonAdView);
		assertEquals(1, popups().size());
		popups().get(0).dismiss();
		next(); // adsummarydis 0 would put the next one here, but adsummary allows one
		// Counting dismissed dialogs as well shows that no second interstitial was created.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void mixedAdsTakeTheirSourcesInTurnByAdpref() throws Exception {
		// With adpref 2 for dfp and 1 for json, the test expects the json source at position 2 and
		// the dfp popup at position 4.
		open("{ \"adtype\": \"dfp\", \"adsummaryid\": \"/6499/summary\", \"adpref\": 2, \"adsummary\": 2, \"adsummarypos\": 2, \"adsummarydis\": 1, "
				+ "\"more\": [ { \"adtype\": \"json\", \"adservertype\": \"NewsServer\", \"adpref\": 1 } ] }");
		next();
		ready(2);
		assertTrue(next() instanceof JsonAdView);
		next();
		assertEquals(0, popups().size());
		assertFalse(next() instanceof JsonAdView);
		assertEquals(1, popups().size());
	}
}
