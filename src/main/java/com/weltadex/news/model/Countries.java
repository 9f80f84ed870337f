package com.weltadex.news.model;

import java.util.Map;

/**
 * The countries the server offers, code to name, in the server's order.
 */
public class Countries {
	private Map<String, String> map;

	public Map<String, String> getMap() { return map; }
}
