/*
 * Holds one category with its nested subcategories and articles, plus a position the app can set
 * after parsing. The two list getters create an empty ArrayList on the first call when the field
 * is null.
 */
package com.weltadex.news.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the server's answer, also read back from the c_categories column (id, name,
 * image, color, text, link). The subcategory and article lists are never null and can be changed.
 */
public class Category {
	private String id;
	private String name;
	private String image;
	private String color;
	private String link;
	private String text;
	private String language;
	private boolean local;
	private boolean input;
	private boolean search;
	private boolean top;
	private boolean moreArticles;
	private boolean fixed;
	private int premium;
	private long loyaltyStart;
	private List<Category> categories;
	private List<Article> articles;
	private List<String> read;
	/**
	 * The only field with a setter. Everything else keeps its parsed value except the lists
	 * returned by the getters.
	 */
	private int position;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getImage() { return image; }
	public String getColor() { return color; }
	public String getLink() { return link; }
	public String getText() { return text; }
	public String getLanguage() { return language; }
	public boolean isLocal() { return local; }
	public boolean isInput() { return input; }
	public boolean isSearch() { return search; }
	public boolean isTop() { return top; }
	public boolean isMoreArticles() { return moreArticles; }
	public boolean isFixed() { return fixed; }
	public int getPremium() { return premium; }
	public long getLoyaltyStart() { return loyaltyStart; }
	public List<String> getRead() { return read; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }

	/**
	 * The first call stores the new list in the field, so later calls return the same instance and
	 * additions made through it stay in this object.
	 */
	public List<Category> getCategories() {
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		return categories;
	}

	public List<Article> getArticles() {
		if (articles == null) {
			articles = new ArrayList<Article>();
		}
		return articles;
	}
}
