/*
 * Checks the push path end to end under Robolectric with a German locale: the first home load
 * registers a push token that the local news server stores as the user's device token. A simulated
 * push broadcast becomes a notification only when its country matches the edition and
 * notifications are on. The notification's intent reopens the home screen, which goes straight on
 * to the linked article's summary. Each test gets a fresh server in setUp, which is stopped again
 * in tearDown.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.SummaryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.NewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class PushTest {

	private NewsServer server;
	/**
	 * The application context, used to send broadcasts and read the notification manager and
	 * package manager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.registerBilling();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the home screen with the given intent (null for a plain launch), then blocks until
	 * the list holds at least one row beyond its header and footer views, which means the server's
	 * categories have arrived.
	 */
	private HomeActivity load(Intent intent) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return home;
	}

	/** Play's push service sends a message: the manifest's receiver gets it. */
	private Notification push(String country, String articleId) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("country", country).putExtra("articleid", articleId).putExtra("title", "Premiere der neuen Oper");
		app.sendBroadcast(message);
		// The receiver's work is posted to the main thread, so the looper must run before the
		// notification can be read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing was posted under id 1, which the negative test relies on.
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void loadRegistersForPush() throws Exception {
		AppSettings settings = new AppSettings(load(null));
		TestSupport.waitFor(() -> settings.getGcmRegistrationId() != null);
		assertEquals(settings.getGcmRegistrationId(), server.user(settings.getAccessToken()).deviceToken);
	}

	@Test
	public void pushForThisEditionIsNotified() throws Exception {
		Notification n = push("de", "k0001");
		assertNotNull(n);
		assertEquals("Premiere der neuen Oper", shadowOf(n).getContentText());
	}

	@Test
	public void pushForAnotherEditionOrWithNotificationsOffIsNot() throws Exception {
		assertNull(push("en", "k0001"));
		// The flag is stored as the string "false"; the next push targets the right edition, so
		// only this setting can suppress it.
		new AppSettings(app).setNotify("false");
		assertNull(push("de", "k0001"));
	}

	/** The app opens the first category, which the server begins with the linked article, even one only a later category holds. */
	@Test
	public void notificationOpensTheFirstCategoryOnTheArticle() throws Exception {
		// The intent held by the notification's PendingIntent, which is what a tap on the
		// notification would start.
		Intent open = shadowOf(push("de", "g0001").contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		HomeActivity home = load(open);
		// The home screen starts the summary screen by itself, without any tap.
		Intent summary = shadowOf(home).getNextStartedActivity();
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals("TOP", summary.getStringExtra("categoryId"));
		assertEquals("Bilder des Tages", summary.getStringExtra("article.title"));
	}
}
