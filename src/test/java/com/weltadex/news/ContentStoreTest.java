/*
 * Checks the app's content provider and AppSettings storage under Robolectric with a German
 * locale. The helpers build insert operations from alternating column names and values, apply them
 * in one batch through the provider's authority, and read one column back per row. Each test
 * therefore writes through the same resolver path the app uses and checks the order in which each
 * query returns rows. Other tests cover read ids, expiry of a disk-cached image, the brand
 * configuration and ad settings after a Gson parse, and hyphenation of stored summaries.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Cache;
import com.google.gson.Gson;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.AdSettings;
import com.weltadex.news.model.ServerResponse;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.HyphenationTask;
import com.weltadex.volley.WeltadexDiskBasedCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The content store, the brand config, ad settings and read ids in AppSettings, the image disk cache, and hyphenation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ContentStoreTest {

	/**
	 * Robolectric's application context; every helper resolves URIs and the content resolver
	 * through it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private Uri uri(String path) {
		return NewsContentProvider.getUri(app, path);
	}

	/**
	 * kv alternates column name and value, so its length must be even and every even slot a
	 * String. Otherwise the cast or kv[i + 1] throws. For example, row(u, "c_code", "de",
	 * "c_name", "Deutschland") builds one insert with two values.
	 */
	private static ContentProviderOperation row(Uri uri, Object... kv) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(uri);
		for (int i = 0; i < kv.length; i += 2) {
			b.withValue((String) kv[i], kv[i + 1]);
		}
		return b.build();
	}

	/**
	 * pos orders the category lists, and active 0 keeps the row out of the categories query but
	 * not out of settings. last is the category position whose lead article the categories query
	 * joins in.
	 */
	private ContentProviderOperation category(String id, String name, int pos, int active, int last) {
		return row(uri("categories"), "c_id", id, "c_name", name, "c_position", pos, "c_is_active", active, "c_last_position", last);
	}

	private ContentProviderOperation article(String id, String cat, int posInCat, String cluster, int posInCluster) {
		return row(uri("articles"), "a_id", id, "a_category_id", cat, "a_pos_in_category", posInCat, "a_cluster_id", cluster,
				"a_pos_in_cluster", posInCluster);
	}

	/**
	 * applyBatch takes an ArrayList, hence the copy. All operations go in one call, which
	 * aBatchThatFailsStoresNothing relies on.
	 */
	private void store(ContentProviderOperation... ops) throws Exception {
		app.getContentResolver().applyBatch(NewsContentProvider.getAuthority(app), new ArrayList<>(Arrays.asList(ops)));
	}

	/**
	 * An empty args array becomes null selection args. Every row is read as a string, and a column
	 * the cursor lacks makes getColumnIndexOrThrow throw. The cursor is closed by
	 * try-with-resources.
	 */
	private List<String> column(Uri uri, String column, String selection, String... args) {
		List<String> values = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(c.getColumnIndexOrThrow(column)));
			}
		}
		return values;
	}

	@Test
	public void storedContentComesBackThroughEachQueryInTheProvidersOrder() throws Exception {
		// Used as both id and name, so a slash, a space and an umlaut must survive URI path
		// segments and the query unchanged.
		String search = "AC/DC Köln";
		// ALT is inactive. LEER is active, but its only article sits at cluster position 2. POL
		// has three articles at category position 1 in cluster c1.
		store(category("POL", "Politik", 2, 1, 1), category(search, search, 1, 1, 2), category("ALT", "Alt", 0, 0, 1),
				category("LEER", "Leer", 3, 1, 1),
				article("p2", "POL", 2, "c2", 1), article("p1", "POL", 1, "c1", 1), article("p1c", "POL", 1, "c1", 3),
				article("p1b", "POL", 1, "c1", 2), article("s1", search, 1, "c3", 1), article("s2", search, 2, "c4", 1),
				article("x1", "ALT", 1, "c5", 1), article("l2", "LEER", 1, "c6", 2),
				row(uri("pages"), "p_article_id", "POL/p1", "p_number", 1, "p_content", "zwei"),
				row(uri("pages"), "p_article_id", "POL/p1", "p_number", 0, "p_content", "eins"),
				row(uri("country"), "c_code", "de", "c_name", "Deutschland"),
				row(uri("country"), "c_code", "at", "c_name", "Österreich"));

		// active categories by position, each with its lead article at the category's last position
		assertEquals(Arrays.asList(search, "Politik", "Leer"), column(uri("categories"), "c_name", null));
		// The lead is the article at the category's last position that is first in its cluster.
		// POL has last 1, and of p1, p1c and p1b only p1 has cluster position 1. The search
		// category has last 2, which gives s2. LEER's l2 is second in its cluster, so the joined
		// a_id is null.
		assertEquals(Arrays.asList("s2", "p1", null), column(uri("categories"), "a_id", null));
		// Settings lists every category, inactive ones included, ordered by c_position 0 to 3.
		assertEquals(Arrays.asList("Alt", search, "Politik", "Leer"), column(uri("settings"), "c_name", null));
		// Only cluster leads appear, by category position, so p1b and p1c are left out.
		assertEquals(Arrays.asList("p1", "p2"), column(NewsContentProvider.getUri(app, "summary", "POL"), "a_id", null));
		assertEquals(Arrays.asList("s1", "s2"), column(NewsContentProvider.getUri(app, "summary", search), "a_id", null));
		// The cluster's lead p1 is left out, and the rest follow a_pos_in_cluster 2 and then 3.
		assertEquals(Arrays.asList("p1b", "p1c"), column(NewsContentProvider.getUri(app, "similar", "c1"), "a_id", null));
		// The pages are stored with number 1 before number 0 but come back ordered by p_number.
		assertEquals(Arrays.asList("eins", "zwei"), column(uri("pages"), "p_content", "p_article_id = ?", "POL/p1"));
		// Countries come back in insert order, not sorted by code or name.
		assertEquals(Arrays.asList("de", "at"), column(uri("country"), "c_code", null));

		// a category's item URI
		Uri leer = ContentUris.withAppendedId(uri("categories"), Long.parseLong(column(uri("settings"), "_id", "c_name = ?", "Leer").get(0)));
		assertEquals(Arrays.asList("Leer"), column(leer, "c_name", null));
		// Deleting through the item URI reports exactly one row.
		assertEquals(1, app.getContentResolver().delete(leer, null, null));
		assertEquals(Arrays.asList("Alt", search, "Politik"), column(uri("settings"), "c_name", null));
	}

	@Test
	public void theLastReadIdCountsAsRead() {
		AppSettings settings = new AppSettings(app);
		settings.addReadId("p1");
		settings.addReadId("p2");
		// Both the latest id and the one added before it still count as read.
		assertTrue(settings.isReadId("p1"));
		assertTrue(settings.isReadId("p2"));
	}

	@Test
	public void aFastNetworkKeepsTheServersExpiryOfACachedImage() throws Exception {
		// A connected Wi-Fi network, so the cache sees a fast connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WeltadexDiskBasedCache cache = new WeltadexDiskBasedCache(app, new File(app.getCacheDir(), "test"), 1 << 20);
		cache.initialize();
		Cache.Entry entry = new Cache.Entry();
		entry.data = new byte[] { 1 };
		// Both expiry times lie a millisecond in the past, so the entry is expired only if the
		// cache keeps the server's values.
		entry.ttl = entry.softTtl = System.currentTimeMillis() - 1;
		cache.put("http://localhost/img/red.png", entry);
		assertTrue(cache.get("http://localhost/img/red.png").isExpired());
	}

	@Test
	public void aBatchThatFailsStoresNothing() throws Exception {
		try {
			// The category insert comes first, and the insert on the summary URI then throws. The
			// empty settings list afterwards shows that the category was not kept either.
			store(category("POL", "Politik", 1, 1, 1), row(NewsContentProvider.getUri(app, "summary", "POL"), "a_id", "p1"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(Collections.emptyList(), column(uri("settings"), "c_name", null));
	}

	@Test
	public void brandConfigAndAdSettingsAreStoredAndReadBack() {
		AppSettings settings = new AppSettings(app);
		// Before any configuration is stored, the tenant name falls back to the app_name resource.
		assertEquals(app.getString(R.string.app_name), settings.getTenant().getName());
		// -65536 is 0xFFFF0000 as a signed int. "%1$s: %3$s" uses the first and third arguments
		// only.
		ServerResponse response = new Gson().fromJson("{\"config\": {\"name\": \"Brand\", \"formal\": true, \"rateUrl\": \"http://localhost/r\","
				+ " \"searchColor\": -65536, \"articleShareTitle\": \"%1$s: %3$s\"}, \"ad\": {\"adtype\": \"json\", \"adsummary\": 3,"
				+ " \"more\": [{\"adservertype\": \"dfp\", \"adpref\": 40}]}}", ServerResponse.class);
		Tenant config = response.getConfig();
		// Gson leaves the context unset, so it is given here before the tenant is stored.
		config.setContext(app);
		settings.setTenant(config);
		settings.setAdSettings(response.getAd());

		// A fresh AppSettings reads from storage rather than from the objects set above.
		Tenant tenant = new AppSettings(app).getTenant();
		assertEquals("Brand", tenant.getName());
		assertEquals("http://localhost/r", tenant.getRateUrl());
		assertEquals(0xFFFF0000, tenant.getSearchColor());
		// The formatter fills in "Politik" and "Text" and skips the URL in the second argument.
		assertEquals("Politik: Text", tenant.getArticleShareTitle("Politik", "http://localhost/a", "Text"));
		// With formal set to true, the second resource id is the one chosen.
		assertEquals(app.getString(R.string.local_titleFormal), tenant.getString(R.string.local_title, R.string.local_titleFormal));
		AdSettings ad = new AppSettings(app).getAdSettings();
		assertEquals("json", ad.getAdtype());
		assertEquals(3, ad.getAdsummary());
		assertEquals("dfp", ad.getMore().get(0).getAdservertype());
		assertEquals(40, ad.getMore().get(0).getAdpref());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longSummariesAreHyphenatedWithTheirLanguagesPatterns() throws Exception {
		// The activity only supplies a context for the task and the hyphenator facade below.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// "Die Nachrichtenagentur " is repeated 16 times and trimmed, giving a summary with many
		// long words.
		String de = String.join("", Collections.nCopies(16, "Die Nachrichtenagentur ")).trim();
		String en = String.join("", Collections.nCopies(20, "The government ")).trim();
		// a_summary_lines 0 marks a summary that is not processed yet. The wait below ends once
		// some row is above 0 and none is still 0.
		store(row(uri("articles"), "a_id", "d", "a_category_id", "POL", "a_feed_language", "de", "a_summary", de, "a_summary_lines", 0),
				row(uri("articles"), "a_id", "e", "a_category_id", "POL", "a_feed_language", "en", "a_summary", en, "a_summary_lines", 0));
		// The anonymous task does nothing itself; it exists only to provide getHyphenatorFacade.
		BaseNewsClientTask<Void> task = new BaseNewsClientTask<Void>(activity, null) {
			@Override
			protected ReturnCode doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onSuccess() {
			}
		};
		// The facade is built for "de", yet the English row is expected to split with English
		// patterns.
		new HyphenationTask(activity, task.getHyphenatorFacade("de")).execute();
		TestSupport.waitFor(() -> !column(uri("articles"), "a_summary_lines", "a_summary_lines > 0").isEmpty()
				&& column(uri("articles"), "a_summary_lines", "a_summary_lines = 0").isEmpty());

		// The allowed prefixes before a hyphen, for example "Nachrich-tenagentur" gives
		// "Nachrich".
		assertSplits(column(uri("articles"), "a_summary", "a_id = 'd'").get(0), de, "Nachrichtenagentur", "Nach", "Nachrich", "Nachrichten", "Nachrichtenagen");
		assertSplits(column(uri("articles"), "a_summary", "a_id = 'e'").get(0), en, "government", "gov", "govern");
	}

	/** The text differs from the original only by hyphens (and a zero-width break after them), each at one of the word's splits, and has at least one. */
	private static void assertSplits(String text, String original, String word, String... splits) {
		// Zero-width spaces are dropped first, so that only hyphens separate the text from the
		// original.
		text = text.replace("\u200B", "");
		// Removing every hyphen must restore the original exactly; this holds because the
		// originals contain no hyphens.
		assertEquals(original, text.replace("-", ""));
		int hyphens = 0;
		// Only the part before a token's first hyphen is checked against the splits.
		for (String token : text.split(" ")) {
			if (token.contains("-")) {
				assertEquals(token, word, token.replace("-", ""));
				assertTrue(token, Arrays.asList(splits).contains(token.substring(0, token.indexOf('-'))));
				hyphens++;
			}
		}
		// At least one word must have been hyphenated.
		assertTrue(text, hyphens > 0);
	}
}
