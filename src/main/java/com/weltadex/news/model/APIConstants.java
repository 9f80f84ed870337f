package com.weltadex.news.model;

import android.util.Patterns;

import com.weltadex.news.R;
import com.weltadex.news.data.CategoriesTable;

import java.util.HashMap;
import java.util.Map;

public class APIConstants {

	/**
	 * Image names that stand for bundled drawables.
	 */
	public static final Map<String, Integer> CATEGORY_IMG_RES = new HashMap<String, Integer>();
	static {
		CATEGORY_IMG_RES.put("search_eingabe", R.drawable.search_eingabe);
		CATEGORY_IMG_RES.put("local_eingabe", R.drawable.local_eingabe);
		CATEGORY_IMG_RES.put("vote_cell", R.drawable.vote_cell);
		CATEGORY_IMG_RES.put("default_image", R.drawable.default_image);
	}

	public static boolean isVoteCategory(String categoryId) {
		return CategoriesTable.VOTE_ID.equals(categoryId);
	}

	/**
	 * The analytics name of a category: all search categories count as "Search", all local ones
	 * as "Local", others by name (may be null).
	 */
	public static String getCategoryName(String name, boolean isLocal, boolean isSearch) {
		return isSearch ? "Search" : isLocal ? "Local" : name;
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
