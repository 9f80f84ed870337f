/*
 * Opens news.db through SQLiteOpenHelper. The helper calls onCreate on the first open and
 * onUpgrade when VERSION differs from the stored version. Both paths build the same five tables
 * from each table class's SCHEMA.
 */
package com.weltadex.news.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database only caches the server's content, so an upgrade drops and re-creates every table.
 */
public class NewsDbHelper extends SQLiteOpenHelper {

    private static final String NAME = "news.db";
    /**
     * Changing this number makes the next open run onUpgrade.
     */
    private static final int VERSION = 53;

    /**
     * Must list the same tables onCreate creates. The SCHEMA strings use plain CREATE TABLE, so a
     * table left out here would still exist and make onCreate fail.
     */
    private static final String[] TABLES = new String[] {
        ArticlesTable.TABLE, CategoriesTable.TABLE, PagesTable.TABLE, CountriesTable.TABLE, LocalCategoriesTable.TABLE
    };

    public NewsDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ArticlesTable.SCHEMA);
        db.execSQL(CategoriesTable.SCHEMA);
        db.execSQL(PagesTable.SCHEMA);
        db.execSQL(CountriesTable.SCHEMA);
        db.execSQL(LocalCategoriesTable.SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
