/*
 * Declares the articles table of the local news database: its name, the MIME types for article
 * URIs, a default order, the column names, the default column list and the CREATE TABLE statement.
 * NewsContentProvider reads these constants to route article URIs, to fill in missing projections
 * and sort orders, and to map article columns to the "a." alias in its joined queries. Every
 * column name starts with "a_". The only name it shares with the categories table is _id, so each
 * other column can be mapped to a single table.
 */
package com.weltadex.news.data;

import android.provider.BaseColumns;

public final class ArticlesTable implements SimplyTable {

    public static final String TABLE          = "articles";
    
    /**
     * Returned by NewsContentProvider.getType for the articles list URI; TYPE_ITEM is returned for
     * articles/<number>.
     */
    public static final String TYPE_LIST  = "vnd.android.cursor.dir/com.weltadex.simplyandroid.article";
    public static final String TYPE_ITEM  = "vnd.android.cursor.item/com.weltadex.simplyandroid.article";
    
    /**
     * Used by the articles list and item queries when the caller gives no sort order, so rows come
     * back by ascending local row id.
     */
    public static final String DEFAULT_SORT_ORDER   = BaseColumns._ID + " ASC";
    
    /**
     * The article's id from the remote source, kept apart from the local _id. It is also the
     * null-column hack for article inserts, so an empty values set still inserts a row.
     */
    public static final String REMOTE_ID             = "a_id";
    /**
     * Holds a category's c_id. The category list joins on it, and the summary query matches it
     * against the last segment of summary/<id>.
     */
    public static final String CATEGORY_ID           = "a_category_id";
    public static final String TITLE                = "a_title";
    public static final String TOPIC                = "a_topic";
    public static final String AUTHOR               = "a_author";
    public static final String SUMMARY              = "a_summary";
    public static final String SUMMARY_LINES        = "a_summary_lines";    
    public static final String SUMMARY_ORIGINAL     = "a_summary_original";
    /**
     * Stored as INTEGER in SCHEMA, unlike the other TEXT date-like fields.
     */
    public static final String PUBLICATION_DATE     = "a_publication_date";
    /**
     * The similar query selects rows whose value equals the id in similar/<id>.
     */
    public static final String CLUSTER_ID           = "a_cluster_id";
    public static final String LINK                 = "a_link";
    public static final String IMAGE          = "a_image";
    public static final String IMAGE_AUTHOR         = "a_image_author";
    public static final String WORDS                = "a_words";
    public static final String PAGES                = "a_pages";
    /**
     * The category list join picks the article whose value equals the category's c_last_position,
     * and the summary query sorts by it.
     */
    public static final String POS_IN_CATEGORY      = "a_pos_in_category";
    /**
     * The value 1 marks the lead article of a cluster. The summary query and the category list
     * join take only rows with 1; the similar query takes only rows above 1. For example, a
     * cluster with positions 1, 2 and 3 shows its first article in the summary and the other two
     * as similar.
     */
    public static final String POS_IN_CLUSTER       = "a_pos_in_cluster";
    public static final String CLUSTER_SIZE         = "a_cluster_size";
    public static final String FEED_ID              = "a_feed_id";
    public static final String FEED_IMAGE           = "a_feed_image";
    public static final String FEED_TITLE       = "a_feed_title";
    public static final String FEED_LANGUAGE        = "a_feed_language";
    /**
     * Stored as INTEGER; SQLite has no boolean type, so flags are kept as numbers.
     */
    public static final String FEED_SHOW_LINK       = "a_feed_show_link";
    public static final String FEED_CONTENT         = "a_feed_content";
    public static final String FEED_TRACK           = "a_feed_track";
    public static final String BRAND_IMAGE1     = "a_brand_image1";
    public static final String BRAND_IMAGE2     = "a_brand_image2";
    public static final String BRAND_IMAGE3     = "a_brand_image3";
    
    public static final String SUMMARY_IMAGE        = "a_summary_image";
    
    public static final String VOTE             = "a_vote";
    public static final String VOTEEND              = "a_voteend";
    public static final String ANSWER1          = "a_answer1";
    public static final String ANSWER2          = "a_answer2";
    public static final String VOTERESULT1          = "a_voteresult1";
    public static final String VOTERESULT2          = "a_voteresult2";
    public static final String VOTEART              = "a_voteart";
    public static final String MYVOTE               = "a_myvote";
    public static final String VOTETOTAL            = "a_votetotal";
    
    public static final String GALLERY              = "a_gallery";
    public static final String GALLERY_SIZE         = "a_gallery_size";
    
    public static final String VAST             = "a_vast";
    public static final String VIDEO                = "a_video";
    public static final String CONTENT          = "a_content";

    public static final String LOYALTY_POINT    = "a_loyalty_point";
    public static final String PRICE            = "a_price";
        
    /**
     * Default projection for article list and item queries. NewsContentProvider also builds its
     * "a." projection maps from this array, so a column left out of it cannot be named in the
     * summary, similar or category list queries. Its order sets the column order of a cursor built
     * from it, and that order differs from SCHEMA from VOTE onward.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
        BaseColumns._ID,
        REMOTE_ID,
        CATEGORY_ID,
        TITLE,
        TOPIC,
        AUTHOR,
        SUMMARY,
        SUMMARY_LINES,
        SUMMARY_ORIGINAL,
        PUBLICATION_DATE,
        CLUSTER_ID,
        LINK,
        IMAGE,
        IMAGE_AUTHOR,
        WORDS,
        PAGES,
        POS_IN_CATEGORY,
        POS_IN_CLUSTER,
        CLUSTER_SIZE,
        FEED_ID,
        FEED_IMAGE,
        FEED_TITLE,
        FEED_LANGUAGE,
        FEED_SHOW_LINK,
        FEED_CONTENT,
        FEED_TRACK,
        VOTE,
        VOTEEND,
        ANSWER1,
        ANSWER2,
        VOTERESULT1,
        VOTERESULT2,
        VOTEART,
        MYVOTE,
        VOTETOTAL,
        BRAND_IMAGE1,
        BRAND_IMAGE2,
        BRAND_IMAGE3,
        SUMMARY_IMAGE,
        GALLERY,
        GALLERY_SIZE,
        VAST,
        VIDEO,
        CONTENT,
        LOYALTY_POINT,
        PRICE
    };
    
    /**
     * _id INTEGER PRIMARY KEY is SQLite's rowid alias, so the id that insert returns is the one
     * articles/<id> addresses. No column is UNIQUE or NOT NULL, so two rows may carry the same
     * a_id. A new column must be added here and to DEFAULT_PROJECTION, or it can be neither stored
     * nor read through the default paths.
     */
    public static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
        + BaseColumns._ID           +" INTEGER PRIMARY KEY, "
        + REMOTE_ID                 +" TEXT, "
        + CATEGORY_ID               +" TEXT, "
        + TITLE                     +" TEXT, "
        + TOPIC                     +" TEXT, "
        + AUTHOR                    +" TEXT, "
        + SUMMARY                   +" TEXT, "
        + SUMMARY_LINES             +" INTEGER, "
        + SUMMARY_ORIGINAL          +" TEXT, "
        + PUBLICATION_DATE          +" INTEGER, "
        + CLUSTER_ID                +" TEXT, "
        + LINK                      +" TEXT, "
        + IMAGE                     +" TEXT, "
        + IMAGE_AUTHOR              +" TEXT, "
        + WORDS                     +" INTEGER, "
        + PAGES                     +" INTEGER, "
        + POS_IN_CATEGORY           +" INTEGER, "
        + POS_IN_CLUSTER            +" INTEGER, "
        + CLUSTER_SIZE              +" INTEGER, "
        + FEED_ID                   +" TEXT, "
        + FEED_IMAGE                +" TEXT, "
        + FEED_TITLE                +" TEXT, "
        + FEED_LANGUAGE             +" TEXT, "
        + FEED_SHOW_LINK            +" INTEGER, "
        + FEED_CONTENT              +" TEXT, "
        + FEED_TRACK                +" TEXT, "
        + VOTE                      +" TEXT, "
        + VOTEEND                   +" INTEGER, "
        + ANSWER1                   +" TEXT, "
        + ANSWER2                   +" TEXT, "
        + VOTERESULT1               +" INTEGER, "
        + VOTERESULT2               +" INTEGER, "
        + VOTEART                   +" INTEGER, "
        + MYVOTE                    +" INTEGER, "
        + VOTETOTAL                 +" INTEGER, "
        + BRAND_IMAGE1              +" TEXT, "
        + BRAND_IMAGE2              +" TEXT, "
        + BRAND_IMAGE3              +" TEXT, "
        + SUMMARY_IMAGE             +" TEXT, "
        + GALLERY                   +" TEXT, "
        + GALLERY_SIZE              +" INTEGER, "
        + VAST                      +" TEXT, "
        + VIDEO                     +" TEXT, "
        + CONTENT                   +" TEXT, "
        + LOYALTY_POINT             +" TEXT, "
        + PRICE                     +" INTEGER )";
}
