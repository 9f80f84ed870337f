package com.weltadex.news.tools;

import android.app.Dialog;
import android.content.ContentValues;
import android.support.v4.app.FragmentActivity;

import com.weltadex.news.model.Article;
import com.weltadex.news.model.ServerResponse;

import java.util.List;

/**
 * Sends a vote answer (params: article id, answer "0"/"1", email, device token) and writes the
 * answer and the tally the server returns into the article's row.
 */
public class SaveVoteAnswerTask extends BaseNewsClientTask<String> {

	public SaveVoteAnswerTask(FragmentActivity activity, Dialog progressDialog) {
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(String... params) {
		if (!isNetworkActive(getActivity())) {
			return ReturnCode.OFFLINE;
		}
		ServerResponse response = new NewsClient(getActivity()).saveVoteAnswer(getAccessToken(), params[0], params[1],
				params[2], params[3]);
		if (response == null || response.getCategories() == null || response.getCategories().isEmpty()
				|| response.getCategories().get(0).getArticles().isEmpty()) {
			return ReturnCode.SERVER_ERROR;
		}
		Article article = response.getCategories().get(0).getArticles().get(0);
		List<Integer> result = article.getVoteresult();
		ContentValues values = new ContentValues();
		values.put("a_myvote", article.getMyvote());
		values.put("a_voteresult1", result.get(0));
		values.put("a_voteresult2", result.get(1));
		values.put("a_votetotal", article.getVotetotal());
		getActivity().getContentResolver().update(articleUri, values, "a_id = ?", new String[] { article.getId() });
		return ReturnCode.OK;
	}

	@Override
	protected void onSuccess() {
	}

	// No caller waits for the answer and the vote screen may be gone by then, so errors stay quiet.
	@Override
	protected void onOffline() {
	}

	@Override
	protected void onServerError() {
	}
}
