/*
 * Serves the app's news database through content URIs whose authority comes from the package name.
 * A static UriMatcher sends each URI to a table, to a category-to-article join or to a filtered
 * article query. query, insert, delete and update then run against the database opened through
 * NewsDbHelper. The authority, base URIs and matcher are static state filled by init. The static
 * helpers call init on first use, and onCreate always calls it. Changes notify content observers,
 * and applyBatch runs a list of operations inside one database transaction.
 */
package com.weltadex.news.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsContentProvider extends ContentProvider {

    /**
     * Null until init runs; getAuthority and the getUri helpers check it, or CONTENT_URI, to build
     * the state lazily.
     */
    private static String AUTHORITY;

    /**
     * The per-table base URIs below are what insert appends the new row id to.
     */
    private static Uri CONTENT_URI;
    private static Uri CATEGORY_URI;
    private static Uri ARTICLE_URI;
    private static Uri PAGE_URI;
    private static Uri COUNTRY_URI;
    private static Uri LOCAL_CATEGORY_URI;
    
    /**
     * Set in onCreate; every query and change gets its database through it.
     */
    private NewsDbHelper dbHelper;

    /**
     * URI shapes are summary/<category id> for lead articles, similar/<cluster id> for the rest of
     * a cluster, and settings for all categories.
     */
    public static final String PATH_SEGMENT_SUMMARY  = "summary";
    public static final String PATH_SEGMENT_SIMILAR  = "similar";
    public static final String PATH_SEGMENT_CATEGORY_SETTINGS  = "settings";
    
    /**
     * Codes returned by URI_MATCHER.match. A URI that matches no pattern gets UriMatcher.NO_MATCH
     * and reaches the default branch, which throws.
     */
    private static final int MATCH_CATEGORY_LIST = 0;
    private static final int MATCH_CATEGORY_ITEM = 1;
    private static final int MATCH_ARTICLE_LIST = 2;
    private static final int MATCH_ARTICLE_ITEM = 3;
    private static final int MATCH_PAGE_LIST = 4;
    private static final int MATCH_PAGE_ITEM = 5;
    private static final int MATCH_SUMMARY_ITEM = 6;
    private static final int MATCH_SIMILAR_LIST = 7;
    private static final int MATCH_CATEGORY_SETTINGS_LIST = 8;
    
    private static final int MATCH_COUNTRY_LIST = 9;
    private static final int MATCH_LOCAL_CATEGORY_LIST = 10;

    /**
     * Holds no patterns until init registers them.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Maps the bare column names callers use to the aliased names the category list join needs,
     * for example c_name to c.c_name and a_title to a.title. With a map set, the query builder
     * rejects names that are not keys.
     */
    private static final Map<String, String> CATEGORY_PROJECTION_MAP = new HashMap<String, String>();
    /**
     * Default columns of the category list: category fields plus fields of the joined lead
     * article. It leaves out c_is_active and c_position, which the query uses for filtering and
     * sorting. Because of the LEFT OUTER JOIN, the article fields are null for a category with no
     * matching article.
     */
    public static final String[] CATEGORY_LIST_PROJECTION = new String[] {
        "_id", "c_id", "c_name", "c_image", "c_color", "c_language", "c_is_local",
            "c_is_input", "c_is_search", "c_is_top", "c_last_position", "c_premium",
            "c_link", "c_text", "c_categories", "c_more_articles", "c_loyalty_start", "c_fixed",
            "a_id", "a_title", "a_summary", "a_image", "a_feed_title", "a_feed_image", "a_publication_date", "a_pages", "a_cluster_size", "a_vote", "a_content"
    };
    
    /**
     * Holds only article columns with the "a." prefix, so the summary and similar queries accept
     * article column names and nothing else.
     */
    private static final Map<String, String> SUMMARY_PROJECTION_MAP = new HashMap<String, String>();
    
    static {
        // _id, the one name in both arrays, is mapped to the category's c._id once the articles
        // are added, so each row of the list keeps its category's id.
        for ( String s: CategoriesTable.DEFAULT_PROJECTION ) {
            CATEGORY_PROJECTION_MAP.put(s, "c."+s);
        }
        for ( String s: ArticlesTable.DEFAULT_PROJECTION ) {
            CATEGORY_PROJECTION_MAP.put(s, "a."+s);
        }
        CATEGORY_PROJECTION_MAP.put(BaseColumns._ID, "c."+BaseColumns._ID);
        
        for ( String s: ArticlesTable.DEFAULT_PROJECTION ) {
            SUMMARY_PROJECTION_MAP.put(s, "a."+s);
        }
    }
    
    private static synchronized void init(Context context) {
        AUTHORITY = context.getPackageName() + ".content.news";

        CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        CATEGORY_URI = Uri.withAppendedPath(CONTENT_URI, CategoriesTable.TABLE);
        ARTICLE_URI = Uri.withAppendedPath(CONTENT_URI, ArticlesTable.TABLE);
        PAGE_URI = Uri.withAppendedPath(CONTENT_URI, "pages");
        COUNTRY_URI = Uri.withAppendedPath(CONTENT_URI, "country");
        LOCAL_CATEGORY_URI = Uri.withAppendedPath(CONTENT_URI, "localcategories");

        // "#" matches only a numeric segment, so categories/abc matches nothing and is rejected
        // with an exception.
        URI_MATCHER.addURI(AUTHORITY, CategoriesTable.TABLE + "/#", MATCH_CATEGORY_ITEM);
        URI_MATCHER.addURI(AUTHORITY, CategoriesTable.TABLE, MATCH_CATEGORY_LIST);
        URI_MATCHER.addURI(AUTHORITY, ArticlesTable.TABLE + "/#", MATCH_ARTICLE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, ArticlesTable.TABLE, MATCH_ARTICLE_LIST);
        URI_MATCHER.addURI(AUTHORITY, "pages/#", MATCH_PAGE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "pages", MATCH_PAGE_LIST);
        // "*" matches any single segment. An id containing "/" must be encoded, as the
        // three-argument getUri does, to stay one segment.
        URI_MATCHER.addURI(AUTHORITY, PATH_SEGMENT_SUMMARY + "/*", MATCH_SUMMARY_ITEM);
        URI_MATCHER.addURI(AUTHORITY, PATH_SEGMENT_SIMILAR + "/*", MATCH_SIMILAR_LIST);

        URI_MATCHER.addURI(AUTHORITY, PATH_SEGMENT_CATEGORY_SETTINGS, MATCH_CATEGORY_SETTINGS_LIST);
        URI_MATCHER.addURI(AUTHORITY, "country", MATCH_COUNTRY_LIST);
        URI_MATCHER.addURI(AUTHORITY, "localcategories", MATCH_LOCAL_CATEGORY_LIST);
    }
    
    /**
     * Lets code outside the provider get the authority even before the provider's onCreate has
     * run.
     */
    public static String getAuthority(Context context) {
        if ( AUTHORITY == null ) {
            init(context);
        }
        
        return AUTHORITY;
    }
    
    public static Uri getUri(Context context, String path) {
        if ( CONTENT_URI == null ) {
            init(context);
        }
        
        return Uri.withAppendedPath(CONTENT_URI, path);
    }
    
    public static Uri getUri(Context context, String path, String id) {
        if ( CONTENT_URI == null ) {
            init(context);
        }
        
        return Uri.withAppendedPath(Uri.withAppendedPath(CONTENT_URI, path), Uri.encode(id));
    }
    
    @Override
    public boolean onCreate() {
        dbHelper = new NewsDbHelper(getContext());
        
        // initialize authority and uri's
        init(getContext());
        
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Set only for the category list, which must collapse its joined rows to one per category.
        String groupBy = null;
        
        switch ( URI_MATCHER.match(uri) ) {
        case MATCH_CATEGORY_LIST:
            // A LEFT OUTER JOIN keeps categories that have no matching article. The ON clause
            // pairs each category with its articles whose a_pos_in_category equals c_last_position
            // and whose a_pos_in_cluster is 1. The unqualified a_pos_in_category resolves to the
            // articles table, because only that table has "a_" columns.
            qb.setTables(CategoriesTable.TABLE + " c " + "LEFT OUTER JOIN " + ArticlesTable.TABLE + " a ON (c." + CategoriesTable.REMOTE_ID + " = a." + ArticlesTable.CATEGORY_ID + " AND " + ArticlesTable.POS_IN_CATEGORY + " = c." + CategoriesTable.LAST_POSITION + " AND a." + ArticlesTable.POS_IN_CLUSTER + " = 1)");
            qb.setProjectionMap(CATEGORY_PROJECTION_MAP);
            // The caller's selection is replaced, but its selectionArgs are still passed on. Only
            // active categories are returned.
            selection = "c." + CategoriesTable.IS_ACTIVE + " = 1";
            
            if ( projection == null ) {
                projection = CATEGORY_LIST_PROJECTION;
            }
            if ( sortOrder == null ) {
                sortOrder = "c." + CategoriesTable.POSITION + " ASC";
            }
            // If several articles meet the join, GROUP BY c.c_id keeps one row per category.
            // SQLite then takes the bare article columns from one of the grouped rows, without a
            // defined choice.
            groupBy = "c." + CategoriesTable.REMOTE_ID;
            break;
        case MATCH_CATEGORY_ITEM:
            // Without a selection the id in the URI picks the row; callers that select by c_id
            // append the id 0.
            if ( selection == null ) {
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            }
            qb.setTables(CategoriesTable.TABLE);
            break;
        case MATCH_ARTICLE_ITEM:
            // The segment goes into the SQL text unbound, but the "#" pattern allows only digits
            // to reach here. The query builder ANDs this condition with any selection the caller
            // passes.
            qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
            // fall through: the item query shares table, projection and order with the list
        case MATCH_ARTICLE_LIST:
            qb.setTables(ArticlesTable.TABLE);
            
            if ( projection == null ) {
                projection = ArticlesTable.DEFAULT_PROJECTION;
            }
            if ( sortOrder == null ) {
                sortOrder = ArticlesTable.DEFAULT_SORT_ORDER;
            }
            break;
        case MATCH_PAGE_ITEM:
            qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
            // fall through: the item query shares table, projection and order with the list
        case MATCH_PAGE_LIST:
            qb.setTables("pages");
            
            if ( projection == null ) {
                projection = PagesTable.DEFAULT_PROJECTION;
            }
            if ( sortOrder == null ) {
                // Orders pages by article, then by page number, with the local id as tie-breaker.
                sortOrder = "p_article_id ASC, p_number ASC, _id ASC";
            }
            break;
        case MATCH_SUMMARY_ITEM:
            qb.setTables(ArticlesTable.TABLE + " a");
            qb.setProjectionMap(SUMMARY_PROJECTION_MAP);

            // Replaces any caller selection. The result is the lead article of each cluster in the
            // category named by the URI, in a_pos_in_category order.
            selection = ArticlesTable.POS_IN_CLUSTER + " = 1 AND " + ArticlesTable.CATEGORY_ID + " = ?";
            selectionArgs = new String[] {
                uri.getLastPathSegment()
            };
            if ( sortOrder == null ) {
                sortOrder = "a." + ArticlesTable.POS_IN_CATEGORY + " ASC";
            }                    
            break;
        case MATCH_SIMILAR_LIST:
            qb.setTables(ArticlesTable.TABLE + " a");
            qb.setProjectionMap(SUMMARY_PROJECTION_MAP);
            
            // Replaces any caller selection. The result is the non-lead members of the cluster
            // named by the URI, ordered by their position in it.
            selection = ArticlesTable.CLUSTER_ID + " = ? AND " + ArticlesTable.POS_IN_CLUSTER + " > 1";
            selectionArgs = new String[] {
                uri.getLastPathSegment()
            };
            if ( sortOrder == null ) {
                sortOrder = "a." + ArticlesTable.POS_IN_CLUSTER + " ASC";
            }                    
            break;
        case MATCH_CATEGORY_SETTINGS_LIST:
            // Unlike the category list, there is no join and no c_is_active filter, so inactive
            // categories are included for the settings screen.
            qb.setTables(CategoriesTable.TABLE);
            
            if ( projection == null ) {
                projection = CategoriesTable.DEFAULT_PROJECTION;
            }
            if ( sortOrder == null ) {
                sortOrder = CategoriesTable.POSITION + " ASC";
            }
            break;
        case MATCH_COUNTRY_LIST:
            qb.setTables("country");
            
            if ( projection == null ) {
                projection = CountriesTable.DEFAULT_PROJECTION;
            }
            if ( sortOrder == null ) {
                sortOrder = "_id ASC";
            }
            break;
        case MATCH_LOCAL_CATEGORY_LIST:
            qb.setTables("localcategories");
            
            if ( projection == null ) {
                projection = LocalCategoriesTable.DEFAULT_PROJECTION;
            }
            if ( sortOrder == null ) {
                sortOrder = "c_name ASC";
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // The HAVING clause is always null; groupBy is non-null only for the category list.
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // The cursor observes this URI and its descendants. An insert's notification on
        // <base>/<id> therefore reaches a cursor opened on the base list URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }
    
    @Override
    public String getType(Uri uri) {
        // Summary and similar URIs have no case here, so this method throws for them even though
        // query accepts them.
        switch ( URI_MATCHER.match(uri) ) {
        case MATCH_CATEGORY_LIST:
            return CategoriesTable.TYPE_LIST;
        case MATCH_CATEGORY_ITEM:
            return CategoriesTable.TYPE_ITEM;
        case MATCH_ARTICLE_LIST:
            return ArticlesTable.TYPE_LIST;
        case MATCH_ARTICLE_ITEM:
            return ArticlesTable.TYPE_ITEM;
        case MATCH_PAGE_LIST:
            return "vnd.android.cursor.dir/com.weltadex.simplyandroid.page";
        case MATCH_PAGE_ITEM:
            return "vnd.android.cursor.item/com.weltadex.simplyandroid.page";
        case MATCH_CATEGORY_SETTINGS_LIST:
            return CategoriesTable.TYPE_LIST;
        case MATCH_COUNTRY_LIST:
            return "vnd.android.cursor.dir/com.weltadex.simplyandroid.country";
        case MATCH_LOCAL_CATEGORY_LIST:
            return "vnd.android.cursor.dir/com.weltadex.simplyandroid.localcategory";
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only list URIs are accepted; an item URI falls to the default branch and throws.
        String table;
        String nullColumnHack;
        Uri baseUri;
        
        switch ( URI_MATCHER.match(uri) ) {
        case MATCH_CATEGORY_LIST:
            table = CategoriesTable.TABLE;
            // The null-column hack names a column SQLite sets to NULL when values is empty. Where
            // it is null (settings, country and local categories), an empty values set makes
            // db.insert return -1.
            nullColumnHack = CategoriesTable.REMOTE_ID;
            baseUri = CATEGORY_URI;
            break;
        case MATCH_ARTICLE_LIST:
            table = ArticlesTable.TABLE;
            nullColumnHack = ArticlesTable.REMOTE_ID;
            baseUri = ARTICLE_URI;
            break;
        case MATCH_PAGE_LIST:
            table = "pages";
            nullColumnHack = "p_article_id";
            baseUri = PAGE_URI;
            break;
        case MATCH_CATEGORY_SETTINGS_LIST:
            table = CategoriesTable.TABLE;
            nullColumnHack = null;
            baseUri = CATEGORY_URI;
            break;
        case MATCH_COUNTRY_LIST:
            table = "country";
            nullColumnHack = null;
            baseUri = COUNTRY_URI;
            break;
        case MATCH_LOCAL_CATEGORY_LIST:
            table = "localcategories";
            nullColumnHack = null;
            baseUri = LOCAL_CATEGORY_URI;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        } 
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // db.insert returns -1 on failure, so the returned URI then ends in /-1 and the
        // notification is still sent.
        long id = db.insert(table, nullColumnHack, values);
        // The new rowid is appended to the table's base URI; an insert through the settings URI
        // returns a categories/<id> URI.
        Uri result = ContentUris.withAppendedId(baseUri, id);
        // Observers of the new row and of its base list URI are told about the insert.
        getContext().getContentResolver().notifyChange(result, null);
        
        return result;
    }

    /**
     * Article and page item URIs delete by the id in the last segment and ignore the caller's
     * where; a category item URI does so only when no where is given. Observers are notified only
     * when a row was removed.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int result;
        switch ( URI_MATCHER.match(uri) ) {
        case MATCH_CATEGORY_LIST:
            result = db.delete(CategoriesTable.TABLE, where, whereArgs);
            break;
        case MATCH_CATEGORY_ITEM:
            if ( where == null ) {
                where = BaseColumns._ID + " = ?";
                whereArgs = new String[] { uri.getLastPathSegment() };
            }
            result = db.delete(CategoriesTable.TABLE, where, whereArgs);
            break;
        case MATCH_ARTICLE_LIST:
            result = db.delete(ArticlesTable.TABLE, where, whereArgs);
            break;
        case MATCH_ARTICLE_ITEM:
            // The id is bound as an argument, and the caller's where and whereArgs are not used.
            result = db.delete(ArticlesTable.TABLE, BaseColumns._ID + " = ?", new String[] {
                uri.getLastPathSegment()
            });
            break;
        case MATCH_PAGE_LIST:
            result = db.delete("pages", where, whereArgs);
            break;
        case MATCH_PAGE_ITEM:
            result = db.delete("pages", BaseColumns._ID + " = ?", new String[] {
                uri.getLastPathSegment()
            });
            break;
        case MATCH_CATEGORY_SETTINGS_LIST:
            result = db.delete(CategoriesTable.TABLE, where, whereArgs);
            break;
        case MATCH_COUNTRY_LIST:
            result = db.delete("country", where, whereArgs);
            break;
        case MATCH_LOCAL_CATEGORY_LIST:
            result = db.delete("localcategories", where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        if ( result > 0 ) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Update supports list URIs and article items only; category and page item URIs throw.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int result;
        switch ( URI_MATCHER.match(uri) ) {
        case MATCH_CATEGORY_LIST:
            result = db.update(CategoriesTable.TABLE, values, where, whereArgs);
            break;
        case MATCH_ARTICLE_LIST:
            result = db.update(ArticlesTable.TABLE, values, where, whereArgs);
            break;
        case MATCH_ARTICLE_ITEM:
            // The row is chosen by the id in the URI alone; the caller's where and whereArgs are
            // not used.
            result = db.update(ArticlesTable.TABLE, values, BaseColumns._ID + " = ?",
                    new String[] { uri.getLastPathSegment() });
            break;
        case MATCH_PAGE_LIST:
            result = db.update("pages", values, where, whereArgs);
            break;
        case MATCH_CATEGORY_SETTINGS_LIST:
            result = db.update(CategoriesTable.TABLE, values, where, whereArgs);
            break;
        case MATCH_COUNTRY_LIST:
            result = db.update("country", values, where, whereArgs);
            break;
        case MATCH_LOCAL_CATEGORY_LIST:
            result = db.update("localcategories", values, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The notification uses the URI as given. Observers of the list are notified by an item
        // update, but observers of other items are not notified by a list update with a where.
        if ( result > 0 ) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // insert, update and delete, which each operation's apply calls back into, open the
        // database through the same helper, so their writes fall inside this transaction.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            
            for (int i = 0; i < numOperations; i++) {
                // The results array and index let an operation take values from earlier results,
                // such as the id from a preceding insert.
                results[i] = operations.get(i).apply(this, results, i);
            }
            
            // This line is reached only if no operation threw. On any exception endTransaction
            // rolls back every change made in the batch.
            db.setTransactionSuccessful();
            
            return results;
        } finally {
            db.endTransaction();
        }
    }

}
