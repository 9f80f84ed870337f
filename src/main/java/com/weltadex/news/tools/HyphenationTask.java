/*
 * Background pass that hyphenates long article summaries stored in the news content provider and
 * records how many lines each takes. doInBackground queries articles whose SUMMARY_LINES is 0 and
 * whose summary is longer than 240 characters. Each summary goes through HyphenatorFacade for its
 * feed language, and one update per row sets the new text and line count. All updates are applied
 * as a single batch. Afterwards each distinct category touched gets a change notification on its
 * summary URI.
 */
package com.weltadex.news.tools;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.data.ArticlesTable;
import com.weltadex.news.data.NewsContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HyphenationTask extends AsyncTask<Void, Void, Void>
{
  private static final String LOG_TAG = HyphenationTask.class.getSimpleName();

  /**
   * These indexes follow the order of the columns in PROJECTION.
   */
  private static final int COL_ID                  = 0;
  private static final int COL_LANGUAGE            = 1;
  private static final int COL_SUMMARY             = 2;
  private static final int COL_CATEGORY_ID         = 3;

  private static final String[] PROJECTION = new String[] {
      BaseColumns._ID,
      ArticlesTable.FEED_LANGUAGE,
      ArticlesTable.SUMMARY,
      ArticlesTable.CATEGORY_ID,
      ArticlesTable.SUMMARY_LINES,
  };

  private final FragmentActivity activity;
  private final HyphenatorFacade hyphenatorFacade;

  public HyphenationTask(FragmentActivity activity, HyphenatorFacade hyphenatorFacade)
  {
    this.activity = activity;
    this.hyphenatorFacade = hyphenatorFacade;
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    long start = System.currentTimeMillis();
    final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    Set<String> categoryIds = new HashSet<String>();

    Uri uri = NewsContentProvider.getUri(activity, "articles");
    // Processed rows get a non-zero line count, so a later run skips them; summaries of 240
    // characters or fewer are never selected.
    String selection = ArticlesTable.SUMMARY_LINES + " = 0" +
        " AND " +
        " Length (" + ArticlesTable.SUMMARY + ") > 240";

    Cursor c = activity.getContentResolver().query(uri, PROJECTION, selection, null, null);
    while (c.moveToNext())
    {
      String summary = c.getString(COL_SUMMARY);
      HyphenatorFacade.HyphenatorResult result = hyphenatorFacade.hyphenate(c.getString(COL_LANGUAGE), summary);
      ContentValues values = new ContentValues();
      values.put(ArticlesTable.SUMMARY, result.text);
      values.put(ArticlesTable.SUMMARY_LINES, result.lines);

      // Each update targets a single row by its _ID, bound as a selection argument.
      ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
          .withSelection(BaseColumns._ID + " = ?", new String[] {c.getString(COL_ID)})
          .withValues(values)
          .build();

      operationList.add(op);
      // A set collects the category IDs, so each category is notified once however many of its
      // articles changed.
      categoryIds.add(c.getString(COL_CATEGORY_ID));
    }
    c.close();

    try
    {
      // Notifications follow only a batch that returned normally; if applyBatch throws, no
      // category is notified.
      activity.getContentResolver().applyBatch(NewsContentProvider.getAuthority(activity), operationList);
      for (String catId : categoryIds)
      {
        activity.getContentResolver().notifyChange(NewsContentProvider.getUri(activity, "summary", catId), null);
      }
    }
    catch (RemoteException e)
    {
      // this exception signals that something went wrong at the content provider level
      Log.e(LOG_TAG, "Error communicating with content provider: " + e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      //this exception signals that we tried to do something we're not allowed to do at the content provider level
      Log.e(LOG_TAG, "Content operations could not be applied: " + e.getMessage());
    }

    long duration = System.currentTimeMillis() - start;
    // The count is the number of updates queued, and it is logged even when the batch failed.
    Log.d(LOG_TAG, operationList.size() + " summaries updated, in " + duration + "ms");
    return null;
  }
}
