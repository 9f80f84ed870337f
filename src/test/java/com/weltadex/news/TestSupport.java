package com.weltadex.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import server.NewsServer;

/** What the device and the network give the app in a test: the news server stand-in, billing, a running looper. */
public final class TestSupport {

	public static final int PORT = 18080;

	public static NewsServer startServer() throws Exception {
		return startServer(new File("stubs/server/data"));
	}

	/** Starts the server stand-in on that data folder for a fresh app process. */
	public static NewsServer startServer(File dataDir) throws Exception {
		freshProcess();
		return NewsServer.start(PORT, dataDir);
	}

	/** Registers Play's billing stand-in, as the Play Store would be on a device. */
	public static void registerBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
				Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
	}

	/** Two share apps on the device, as the chooser finds them: mail (mail and text) and notes (text). */
	public static void registerShareApps() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		String[][] apps = { { "org.example.mail", "message/rfc822" }, { "org.example.mail", "text/plain" }, { "org.example.notes", "text/plain" } };
		for (String[] a : apps) {
			ComponentName app = new ComponentName(a[0], a[0] + ".Send");
			pm.addActivityIfNotPresent(app);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addDataType(a[1]);
			pm.addIntentFilterForActivity(app, filter);
		}
	}

	/** The mail app's body in a share chooser: the chooser's main intent, as mail comes first. */
	public static String mailBody(Intent chooser) {
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	/** Runs the main looper, letting background threads work, until the condition holds (60 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(25);
		}
	}

	/** The texts of the shown text views, in screen order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The texts of a shown dialog. */
	public static List<String> texts(android.app.Dialog dialog) {
		List<String> texts = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/** A new app process has none of the last one's singletons: Robolectric keeps statics from test to test. */
	public static void freshProcess() throws Exception {
		clear(com.weltadex.news.tools.Analytics.class, "instance");
		// Volley's loaders and queues hold the requests whose delivery an ended test dropped, and hold back new ones for their URLs.
		for (String field : new String[] { "imageLoader", "imageRequestQueue", "iconLoader", "imageCache" }) {
			clear(com.weltadex.news.tools.BitmapLru.class, field);
		}
		// nineoldandroids keeps running animators in statics and waits for a frame message the test host dropped.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		// the screens of earlier tests were never stopped
		java.lang.reflect.Field screens = com.weltadex.news.view.BaseFragmentActivity.class.getDeclaredField("startedScreens");
		screens.setAccessible(true);
		screens.setInt(null, 0);
	}

	private static void clear(Class<?> type, String field) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
