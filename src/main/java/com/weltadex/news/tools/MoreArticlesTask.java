/*
 * Background task that fetches more articles for a category from the news server and stores them
 * through the content provider. doInBackground checks the network, requires at least one
 * parameter, and passes all of them to NewsClient.loadMoreArticles. The first returned category is
 * turned into insert operations by the inherited addInsertsForArticles. After the batch is
 * applied, it notifies the summary URI for params[0] and returns OK. Offline gives OFFLINE,
 * missing parameters or a provider failure give CLIENT_ERROR, and a null response or category list
 * gives SERVER_ERROR.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.Category;
import com.weltadex.news.model.ServerResponse;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

import java.util.ArrayList;

public abstract class MoreArticlesTask extends BaseNewsClientTask<String>
{
	private static String LOG_TAG = MoreArticlesTask.class.getSimpleName();
	/**
	 * Kept in a field so that onCancelled can abort a load that is still running.
	 */
	private NewsClient client;
	private Category   category;
	
	public MoreArticlesTask(FragmentActivity activity, Dialog progressDialog)
	{
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(String... params)
	{
		ReturnCode result = ReturnCode.CLIENT_ERROR;

		if (isNetworkActive(getActivity()))
		{
			if ((params != null) && 
				(params.length != 0))
			{
				client = new NewsClient(getActivity());
				ServerResponse response = client.loadMoreArticles(getAccessToken(), params);
				if (response != null &&
					response.getCategories() != null)
				{
					// params.length is passed on as posInCategory, so that value depends on how
					// many parameters were sent, not on their contents.
					ArrayList<ContentProviderOperation> operationList = createOperations(response, params.length);
					try
					{
						getActivity().getContentResolver().applyBatch(NewsContentProvider.getAuthority(getActivity()), operationList);
						Uri uri = NewsContentProvider.getUri(getActivity(), "summary");
						// Only params[0] is appended to the summary URI as a path segment, so
						// observers of that category's summaries are the ones told to reload.
						getActivity().getContentResolver().notifyChange(Uri.withAppendedPath(uri, params[0]), null);
						Log.d(LOG_TAG, "More articles written to db.");
						result = ReturnCode.OK;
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
				}
				else
				{
					result = ReturnCode.SERVER_ERROR;
				}
			}
			else
			{
				Analytics.getInstance().trackError("MoreArticlesTask CATID is missing");
				result = ReturnCode.CLIENT_ERROR;
			}
		}
		else
		{
			result = ReturnCode.OFFLINE;
		}
		
		return result;
	}

	private ArrayList<ContentProviderOperation> createOperations(ServerResponse response, int posInCategory)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// An empty category list yields an empty batch, which still leads to OK while category
		// stays null.
		if (response.getCategories().size() > 0)
		{
			category = response.getCategories().get(0);
			addInsertsForArticles(operations, appSettings.getTenant(), category, category.getArticles(), true, posInCategory);
		}
		return operations;
	}
	
	@Override
	protected void onOffline() {
		SimpleDialogFragment.show(getActivity(), R.string.offlineTitle, R.string.offlineMessageMoreArticles);
	}

	@Override
	protected void onCancelled(ReturnCode rc) {
		// client is still null if the task is cancelled before doInBackground has created it.
		if (client != null) {
			client.abortLoad();
		}
	}

	public Category getCategory() {
		return category;
	}
}
