/*
 * Runs in the background through BaseNewsClientTask. Being offline, or getting no answer or no
 * config, maps to a return code. On OK the parsed Tenant gets the activity as its context, which
 * Gson cannot supply. Subclasses read getTenant after the task has finished.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.weltadex.news.model.ServerResponse;
import com.weltadex.news.model.Tenant;

/**
 * Fetches the brand configuration of the country code in params[0]; getTenant() holds it after OK.
 */
public abstract class ConfigTask extends BaseNewsClientTask<String> {

	/**
	 * Stays null unless doInBackground reached OK.
	 */
	private Tenant tenant;

	public ConfigTask(FragmentActivity activity, Dialog progressDialog) {
		super(activity, progressDialog);
	}

	@Override
	protected ReturnCode doInBackground(String... params) {
		if (!isNetworkActive(getActivity())) {
			return ReturnCode.OFFLINE;
		}
		ServerResponse response = new NewsClient(getActivity()).loadConfig(getAccessToken(), params[0]);
		if (response == null || response.getConfig() == null) {
			return ReturnCode.SERVER_ERROR;
		}
		tenant = response.getConfig();
		tenant.setContext(getActivity());
		return ReturnCode.OK;
	}

	public Tenant getTenant() {
		return tenant;
	}
}
