/*
 * Fetches an article's similar articles on a background thread and writes them into the content
 * provider in one batch. The batch first deletes every row of the cluster past position 1. Then,
 * for each article in the first returned category, it deletes that article's pages, inserts the
 * article at the next cluster position and inserts its pages. A failed batch is logged and
 * reported as CLIENT_ERROR; being offline or getting no categories gives OFFLINE or SERVER_ERROR.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.Article;
import com.weltadex.news.model.ServerResponse;

import java.util.ArrayList;

/**
 * Loads the other articles of the tag's cluster and stores them at cluster positions 2.., so that
 * the provider's similar/<clusterId> query returns them. Earlier ones of that cluster are replaced.
 */
public abstract class SimilarArticlesTask extends BaseNewsClientTask<ArticleTag> {

	private static final String LOG_TAG = SimilarArticlesTask.class.getSimpleName();

	public SimilarArticlesTask(FragmentActivity activity, Dialog progressDialog) {
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(ArticleTag... params) {
		if (!isNetworkActive(getActivity())) {
			return ReturnCode.OFFLINE;
		}
		ArticleTag tag = params[0];
		ServerResponse response = new NewsClient(getActivity()).loadSimilarArticles(getAccessToken(), tag.clusterId,
				tag.articleId);
		if (response == null || response.getCategories() == null || response.getCategories().isEmpty()) {
			return ReturnCode.SERVER_ERROR;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Rows at position 1 or lower survive, while old similar rows go even when the new answer
		// has fewer articles.
		operations.add(ContentProviderOperation.newDelete(articleUri)
				.withSelection("a_cluster_id = ? AND a_pos_in_cluster > 1", new String[] { tag.clusterId }).build());
		// Example: three returned articles land at positions 2, 3 and 4.
		int posInCluster = 2;
		for (Article article : response.getCategories().get(0).getArticles()) {
			operations.add(ContentProviderOperation.newDelete(pageUri)
					.withSelection("p_article_id = ?", new String[] { tag.categoryId + "/" + article.getId() }).build());
			addInsertArticle(operations, tag.categoryId, article, tag.posInCategory, posInCluster++, true, false);
			addInsertPages(operations, tag.categoryId, article.getId(), article.getHtml());
		}
		try {
			getActivity().getContentResolver().applyBatch(NewsContentProvider.getAuthority(getActivity()), operations);
			return ReturnCode.OK;
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Error communicating with content provider: " + e.getMessage());
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "Content operations could not be applied: " + e.getMessage());
		}
		return ReturnCode.CLIENT_ERROR;
	}
}
