/*
 * Describes the localcategories table, which holds only a row id and a name. NewsDbHelper creates
 * it from SCHEMA and drops it on upgrade.
 */
package com.weltadex.news.data;

import android.provider.BaseColumns;

public class LocalCategoriesTable implements SimplyTable {

    public static final String TABLE = "localcategories";

    public static final String NAME  = "c_name";

    public static final String[] DEFAULT_PROJECTION = new String[] {
        BaseColumns._ID,
        NAME
    };

    public static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
        + BaseColumns._ID   +" INTEGER PRIMARY KEY, "
        + NAME              +" TEXT )";
}
