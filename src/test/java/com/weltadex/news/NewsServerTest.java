/*
 * Runs the app's server tasks against a local NewsServer after HomeActivity's first load. The
 * tests then check what the tasks wrote to the content provider or which alert they raised. home()
 * launches the activity and waits until AppSettings records an article access time, which shows
 * the first load has written the store. run() starts a task and waits for the FINISHED status.
 * setUp starts the server and tearDown stops it.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.ArticlesTask;
import com.weltadex.news.tools.MoreArticlesTask;
import com.weltadex.news.tools.SaveVoteAnswerTask;
import com.weltadex.news.view.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.NewsServer;

/** The server jobs of the tasks against the news server stand-in, on the home screen that loaded first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class NewsServerTest {

	private NewsServer server;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The home screen as launched, after its ArticlesTask has written the store. */
	private HomeActivity home() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A last article access above 0 shows that the launch's ArticlesTask has finished writing.
		TestSupport.waitFor(() -> new AppSettings(home).getLastArticleAccess() > 0);
		return home;
	}

	private void run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
		task.execute(params);
		TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	private List<String> column(String path, String column, String selection, String... args) {
		List<String> list = new ArrayList<>();
		// Unlike the helper in ContentStoreTest, this one passes args through as given, including
		// an empty array.
		try (Cursor c = home.getContentResolver().query(NewsContentProvider.getUri(home, path), null, selection, args, null)) {
			while (c.moveToNext()) {
				list.add(c.getString(c.getColumnIndexOrThrow(column)));
			}
		}
		return list;
	}

	@Test
	public void fullLoadFillsTheStore() throws Exception {
		home();
		assertEquals(List.of("TOP", "POL", "SPORT", "KULTUR", "VIDEO", "BILDER", "VOTE", "WETTER", "EXKLUSIV", "LOCAL"),
				column("categories", "c_id", null));
		// Only these four of the server's POL articles are in the first load.
		assertEquals(List.of("p0001", "p0004", "p0005", "p0006"), column("summary/POL", "a_id", null));
		// The server's article e0001 is not stored.
		assertEquals(List.of(), column("articles", "a_id", "a_id = 'e0001'"));
		assertEquals(2, column("pages", "p_content", "p_article_id = 'KULTUR/k0001'").size());
		assertEquals(List.of("Deutschland", "International"), column("country", "c_name", null));
		// The stored configuration key starts with the locale's language.
		assertTrue(new AppSettings(home).getTenant().getLastconfig().startsWith("de-"));
	}

	@Test
	public void moreArticlesAddsTheNextOnes() throws Exception {
		home();
		// The category id comes first, followed by the ids already shown, which the task sends so
		// that only newer articles are added.
		List<String> params = new ArrayList<>(List.of("POL"));
		params.addAll(column("summary/POL", "a_id", null));
		run(new MoreArticlesTask(home, null) {
			@Override
			protected void onSuccess() {
			}
		}, params.toArray(new String[0]));
		assertEquals(List.of("p0001", "p0004", "p0005", "p0006", "p0007", "p0008"), column("summary/POL", "a_id", null));
	}

	@Test
	public void voteAnswerStoresTheTally() throws Exception {
		home();
		// The article id and the answer "0"; the other two parameters are null.
		run(new SaveVoteAnswerTask(home, null), "w0001", "0", null, null);
		assertEquals(List.of("0"), column("articles", "a_myvote", "a_id = 'w0001'"));
		// The tally comes from the server's answer, not from the local vote.
		assertEquals(List.of("64"), column("articles", "a_voteresult1", "a_id = 'w0001'"));
		assertEquals(List.of("11"), column("articles", "a_votetotal", "a_id = 'w0001'"));
	}

	@Test
	public void serverDownShowsServerError() throws Exception {
		home();
		// With the server gone, a new load must show an error while keeping the ten stored
		// categories.
		server.stop();
		run(new ArticlesTask(home, null));
		assertEquals("Server error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(10, column("categories", "c_id", null).size());
	}

	@Test
	public void networkOffShowsOffline() throws Exception {
		home();
		// A null active network makes the task report Offline instead of trying the server.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(new ArticlesTask(home, null));
		assertEquals("Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
