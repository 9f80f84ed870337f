/*
 * Describes the country table: its name, the code and name columns, the default projection that
 * reads all three columns, and the CREATE TABLE statement NewsDbHelper runs.
 */
package com.weltadex.news.data;

import android.provider.BaseColumns;

/**
 * The countries the server offers, in its order.
 */
public class CountriesTable implements SimplyTable {

    public static final String TABLE = "country";

    /**
     * The name column is called c_name here and also in LocalCategoriesTable. Only the table name
     * tells the two apart.
     */
    public static final String CODE  = "c_code";
    public static final String NAME  = "c_name";

    public static final String[] DEFAULT_PROJECTION = new String[] {
        BaseColumns._ID,
        CODE,
        NAME
    };

    public static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
        + BaseColumns._ID   +" INTEGER PRIMARY KEY, "
        + CODE              +" TEXT, "
        + NAME              +" TEXT )";
}
