/*
 * Names the pages table and its columns and gives its CREATE TABLE statement. Each row holds the
 * content of one page of one article.
 */
package com.weltadex.news.data;

import android.provider.BaseColumns;

/**
 * Reader pages of an article: ARTICLE_ID is "categoryId/articleId", NUMBER counts from 0.
 */
public class PagesTable implements SimplyTable {

    public static final String TABLE      = "pages";

    public static final String ARTICLE_ID = "p_article_id";
    public static final String NUMBER     = "p_number";
    public static final String CONTENT    = "p_content";

    public static final String[] DEFAULT_PROJECTION = new String[] {
        BaseColumns._ID,
        ARTICLE_ID,
        NUMBER,
        CONTENT
    };

    /**
     * Nothing makes ARTICLE_ID and NUMBER unique together, so writing the same page twice leaves
     * two rows.
     */
    public static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
        + BaseColumns._ID   +" INTEGER PRIMARY KEY, "
        + ARTICLE_ID        +" TEXT, "
        + NUMBER            +" INTEGER, "
        + CONTENT           +" TEXT )";
}
