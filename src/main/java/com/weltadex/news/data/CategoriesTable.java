/*
 * Declares the categories table: its name, its MIME types, a default order, its "c_"-prefixed
 * column names, the default column list and the CREATE TABLE statement. NewsContentProvider uses
 * these constants to serve the category list, category items and the settings list, and to join
 * categories to their articles.
 */
package com.weltadex.news.data;

import android.provider.BaseColumns;

public class CategoriesTable implements SimplyTable {

    public static final String TABLE = "categories";
    
    public static final String TYPE_LIST  = "vnd.android.cursor.dir/com.weltadex.simplyandroid.category";
    public static final String TYPE_ITEM  = "vnd.android.cursor.item/com.weltadex.simplyandroid.category";
    
    /**
     * Not read by NewsContentProvider; its category queries sort by c_position instead.
     */
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
    
    /**
     * Not a column: unlike every other name it has no "c_" prefix, and it appears in neither the
     * projection nor the schema.
     */
    public static final String VOTE_ID = "VOTE";
    
    /**
     * The join key for articles' a_category_id and the GROUP BY key of the category list, which
     * returns one row per distinct value. It is also the null-column hack for inserts through the
     * categories URI.
     */
    public static final String REMOTE_ID = "c_id";
    public static final String NAME        = "c_name";
    public static final String IMAGE   = "c_image";
    public static final String COLOR       = "c_color";
    public static final String LANGUAGE    = "c_language";
    public static final String IS_LOCAL    = "c_is_local";
    public static final String IS_INPUT       = "c_is_input";
    public static final String IS_SEARCH      = "c_is_search";
    public static final String IS_TOP         = "c_is_top";
    /**
     * The category list returns only rows whose value is 1, while the settings list returns every
     * row.
     */
    public static final String IS_ACTIVE   = "c_is_active";
    /**
     * Default sort key of both the category list and the settings list.
     */
    public static final String POSITION    = "c_position";
    /**
     * Chooses which article appears beside the category in the list: the one whose
     * a_pos_in_category equals this value.
     */
    public static final String LAST_POSITION = "c_last_position";
    public static final String PREMIUM        = "c_premium";
    public static final String LINK        = "c_link";
    public static final String TEXT        = "c_text";
    
    public static final String CATEGORIES  = "c_categories";
    public static final String IS_MORE_ARTICLES = "c_more_articles";
    public static final String LOYALTY_START = "c_loyalty_start";
    public static final String IS_FIXED       = "c_fixed";

    /**
     * Default projection for the settings list. Each name is also mapped to "c."+name for the
     * joined category list query.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
        BaseColumns._ID,
        REMOTE_ID,
        NAME,
        IMAGE,
        COLOR,
        LANGUAGE,
        IS_LOCAL,
        IS_INPUT,
        IS_SEARCH,
        IS_TOP,
        IS_ACTIVE,
        POSITION,
        LAST_POSITION,
        PREMIUM,
        LINK,
        TEXT,
        CATEGORIES,
        IS_MORE_ARTICLES,
        LOYALTY_START,
        IS_FIXED
    };
    
    /**
     * _id INTEGER PRIMARY KEY is the rowid alias that categories/<id> refers to. c_id carries no
     * UNIQUE rule, so duplicates are possible and are merged by the list query's GROUP BY.
     */
    public static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
        + BaseColumns._ID       +" INTEGER PRIMARY KEY, "
        + REMOTE_ID             +" TEXT, "
        + NAME                  +" TEXT, "
        + IMAGE                 +" TEXT, "
        + COLOR                 +" INTEGER, "
        + LANGUAGE              +" TEXT, "
        + IS_LOCAL              +" INTEGER, "
        + IS_INPUT              +" INTEGER, "
        + IS_SEARCH             +" INTEGER, "
        + IS_TOP                +" INTEGER, "
        + IS_ACTIVE             +" INTEGER, "
        + POSITION              +" INTEGER, "
        + LAST_POSITION         +" INTEGER, "
        + PREMIUM               +" INTEGER, "
        + LINK                  +" TEXT, "
        + TEXT                  +" TEXT, "
        + CATEGORIES            +" TEXT, "
        + IS_MORE_ARTICLES      +" INTEGER, "
        + LOYALTY_START         +" INTEGER, "
        + IS_FIXED              +" INTEGER )";
}
