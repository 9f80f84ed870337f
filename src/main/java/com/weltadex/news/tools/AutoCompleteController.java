package com.weltadex.news.tools;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weltadex.news.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts search suggestions into the drop-down of the bound field while it is typed in. The
 * suggest URL from the server gets the typed text appended; the answer is an OpenSearch
 * suggestion array: [text, [suggestion, ...]].
 */
public class AutoCompleteController implements TextWatcher {

	private final FragmentActivity activity;
	private AutoCompleteTextView autoCompleteTextView;

	public AutoCompleteController(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * null turns suggestions off.
	 */
	public void setAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView) {
		this.autoCompleteTextView = autoCompleteTextView;
	}

	@Override
	public void afterTextChanged(Editable s) {
		final AutoCompleteTextView view = autoCompleteTextView;
		String suggestUrl = new AppSettings(activity).getSuggestUrl();
		RequestQueue queue = BitmapLru.getRequestQueue(activity);
		// only the answer for the latest text counts
		queue.cancelAll(this);
		if (view == null || suggestUrl == null || !view.enoughToFilter() || view.isPerformingCompletion()) {
			return;
		}
		JsonArrayRequest request = new JsonArrayRequest(suggestUrl + Uri.encode(s.toString()), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				JSONArray suggestions = response.optJSONArray(1);
				List<String> items = new ArrayList<String>();
				for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
					items.add(suggestions.optString(i));
				}
				view.setAdapter(new ArrayAdapter<String>(activity, R.layout.dropdown_item, R.id.item, items));
				if (view.hasFocus()) {
					view.showDropDown();
				}
			}
		}, null);
		request.setTag(this);
		queue.add(request);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
