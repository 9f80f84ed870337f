/*
 * Reads the premium level from appSettings and posts it. It reports OFFLINE, SERVER_ERROR for a
 * null answer, or OK, and ignores the answer's content. The class is abstract, so callers use a
 * subclass.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

/**
 * Tells the server the premium level stored in AppSettings; takes no parameters.
 */
public abstract class SetPremiumTask extends BaseNewsClientTask<String> {

	public SetPremiumTask(FragmentActivity activity, Dialog progressDialog) {
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(String... params) {
		if (!isNetworkActive(getActivity())) {
			return ReturnCode.OFFLINE;
		}
		return new NewsClient(getActivity()).setPremium(getAccessToken(), appSettings.getPremium()) == null
				? ReturnCode.SERVER_ERROR : ReturnCode.OK;
	}
}
