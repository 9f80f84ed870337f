package com.weltadex.news.tools;

import android.net.Uri;

public class StringUtils {

	/**
	 * Encodes a value for use in a URL query.
	 */
	public static String urlEncode(String value) {
		return Uri.encode(value);
	}

	/**
	 * Percent-encodes spaces, umlauts and the other characters a URL may not hold; the URL's own
	 * delimiters and existing escapes stay.
	 */
	public static String urlReplaceSpecialChar(String url) {
		return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
	}
}
