/*
 * Talks to the news server synchronously. Each public call names an endpoint path and passes
 * alternating key/value strings to post. post builds a UTF-8 form body without the null values,
 * POSTs it, and parses an HTTP 200 answer with Gson into a ServerResponse. Exceptions and other
 * statuses become null, except in setDeviceToken, which turns null into IOException. abortLoad may
 * run on another thread: the volatile connection and aborted flag let it cut the current request
 * and make later posts on this instance return null.
 */
package com.weltadex.news.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltadex.news.R;
import com.weltadex.news.model.ServerResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Blocking client of the news server: each call POSTs its form parameters (null ones left out) to
 * R.string.server_url + "/" + path and reads the answer as a ServerResponse. Any failure returns
 * null.
 */
public class NewsClient {

	private static final String LOG_TAG = NewsClient.class.getSimpleName();
	/**
	 * A date in the answer must match this pattern with a numeric zone such as +0100. Any other
	 * form makes parsing throw, and post turns that into null.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

	private final String serverUrl;
	/**
	 * The connection of the request now running, or null, published so abortLoad can disconnect it
	 * from another thread.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * Nothing resets this, so once set, every later post on this instance returns null.
	 */
	private volatile boolean aborted;

	public NewsClient(Context context) {
		serverUrl = context.getString(R.string.server_url);
	}

	public ServerResponse loadArticles(String accessToken, boolean longSummary, String country, String addSearch,
			String removeSearch, String addLocal, String removeLocal, String addCategories, String removeCategories,
			String articleId, String readIds, String categoryUsage, String inAppPurchase, String lastConfig,
			String eventSubscription, String loyaltyPoints) {
		// longSummary is always sent as true or false. Every other argument that is null is left
		// out of the body.
		return post("articles", "accesstoken", accessToken, "longsummary", String.valueOf(longSummary), "country",
				country, "addsearch", addSearch, "removesearch", removeSearch, "addlocal", addLocal, "removelocal",
				removeLocal, "addcategories", addCategories, "removecategories", removeCategories, "articleid",
				articleId, "readids", readIds, "categoryusage", categoryUsage, "inapppurchase", inAppPurchase,
				"lastconfig", lastConfig, "eventsubscription", eventSubscription, "loyaltypoints", loyaltyPoints);
	}

	/** params[0] is the category id, the rest are the ids of the articles already loaded. */
	public ServerResponse loadMoreArticles(String accessToken, String[] params) {
		// params needs at least one element, otherwise params[0] throws. With {"7", "a", "b"} the
		// body holds category=7 and ids=a,b. With only {"7"}, ids is the empty string, which is
		// still sent because it is not null.
		return post("morearticles", "accesstoken", accessToken, "category", params[0], "ids",
				TextUtils.join(",", Arrays.asList(params).subList(1, params.length)));
	}

	public ServerResponse loadSimilarArticles(String accessToken, String clusterId, String articleId) {
		return post("similar", "accesstoken", accessToken, "cluster", clusterId, "article", articleId);
	}

	public ServerResponse loadConfig(String accessToken, String country) {
		return post("config", "accesstoken", accessToken, "country", country);
	}

	public ServerResponse saveLoyaltyPoints(String accessToken, String loyaltyPoints) {
		return post("loyalty", "accesstoken", accessToken, "loyaltypoints", loyaltyPoints);
	}

	public ServerResponse saveVoteAnswer(String accessToken, String articleId, String answer, String email,
			String deviceToken) {
		return post("vote", "accesstoken", accessToken, "article", articleId, "answer", answer, "email", email,
				"devicetoken", deviceToken);
	}

	public ServerResponse setPremium(String accessToken, int premium) {
		return post("premium", "accesstoken", accessToken, "premium", String.valueOf(premium));
	}

	/** Throws when the server did not take the token, so the caller does not store it. */
	public ServerResponse setDeviceToken(String accessToken, String gcmToken, int premium) throws IOException {
		ServerResponse response = post("devicetoken", "accesstoken", accessToken, "devicetoken", gcmToken, "premium",
				String.valueOf(premium));
		// post reports every failure as null, whether a transport error, a non-200 status or an
		// empty body, so null is the only signal to turn into an exception.
		if (response == null) {
			throw new IOException("device token not saved");
		}
		return response;
	}

	public ServerResponse saveNotify(String accessToken, String notify, String deviceToken, String email) {
		return post("notify", "accesstoken", accessToken, "notify", notify, "devicetoken", deviceToken, "email",
				email);
	}

	/** Called from another thread: the running request fails at once and later ones are not sent. */
	public void abortLoad() {
		// The flag is set first and the connection read second. post stores its connection before
		// checking the flag, so whichever side runs later sees the other's write.
		aborted = true;
		HttpURLConnection c = connection;
		if (c != null) {
			// Disconnecting makes the blocked write or read in post throw, which post logs and
			// returns as null.
			c.disconnect();
		}
	}

	private ServerResponse post(String path, String... params) {
		HttpURLConnection c = null;
		try {
			StringBuilder body = new StringBuilder();
			// params holds key/value pairs, so its length must be even; an odd count makes
			// params[i + 1] throw, which ends as null. Example: ("country", "de", "addsearch",
			// null) gives the body country=de.
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null) {
					// URLEncoder writes a space as + and ü as %C3%BC, the form encoding that the
					// Content-Type header declares.
					body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
							.append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
			}
			c = (HttpURLConnection) new URL(serverUrl + "/" + path).openConnection();
			connection = c;
			if (aborted) {
				return null;
			}
			// The limits are 15 s to connect and 30 s per read. A timeout throws and comes back as
			// null.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			// Turning on output makes HttpURLConnection send the request as a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any final status other than 200, including 204, counts as failure and is logged.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOG_TAG, path + ": HTTP " + c.getResponseCode());
				return null;
			}
			Reader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			try {
				// Gson returns null for an empty body, so this can return null even after HTTP
				// 200.
				return GSON.fromJson(in, ServerResponse.class);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// IOException, a JSON syntax error, or a null answer body
			Log.e(LOG_TAG, path + ": " + e);
			return null;
		} finally {
			// Cleared so a later abortLoad does not touch a finished connection. This block also
			// disconnects after the early returns.
			connection = null;
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
