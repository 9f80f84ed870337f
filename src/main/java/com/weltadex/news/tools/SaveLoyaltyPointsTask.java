package com.weltadex.news.tools;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.weltadex.news.model.ServerResponse;

/**
 * Sends the collected loyalty point ids and stores the counts the server returns, which also
 * drops the sent ids.
 */
public class SaveLoyaltyPointsTask extends BaseNewsClientTask<Void> {

	public SaveLoyaltyPointsTask(FragmentActivity activity, Dialog progressDialog) {
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(Void... params) {
		if (!isNetworkActive(getActivity())) {
			return ReturnCode.OFFLINE;
		}
		ServerResponse response = new NewsClient(getActivity()).saveLoyaltyPoints(getAccessToken(),
				appSettings.getLoyaltyPoints());
		if (response == null) {
			return ReturnCode.SERVER_ERROR;
		}
		appSettings.setLoyaltyPoints(response.getLoyaltyPoints(), response.getMissingPoints());
		return ReturnCode.OK;
	}

	@Override
	protected void onSuccess() {
	}
}
