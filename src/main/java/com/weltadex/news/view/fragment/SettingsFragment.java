/*
 * Builds a settings menu from Setting entries, each pairing a string resource id with a drawable
 * id. An entry is kept only when its label text is non-empty and the tenant or stored app settings
 * enable it. onActivityCreated reads the tenant once into a field that the tap and long-press
 * handlers later use for URLs, names and the feedback address. A tap dispatches on the entry's
 * string id: it pushes a sub-screen or an in-app browser over android.R.id.content, starts an
 * outside intent, or sends a logout request through Volley. A long press on the about entry shows
 * a toast with the tenant name and app version.
 */
package com.weltadex.news.view.fragment;

import static com.weltadex.news.tools.UiUtils.getDisplayMetrics;
import static com.weltadex.news.tools.UiUtils.getDivider;
import static com.weltadex.news.tools.UiUtils.initListView;
import static com.weltadex.news.tools.UiUtils.startAppShareClient;
import static com.weltadex.news.tools.UiUtils.startMailClient;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weltadex.news.R;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.Analytics.SHARETYPE;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.view.adapter.SettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own long-click listener and registers itself on the list in
 * onActivityCreated.
 */
public class SettingsFragment extends ListFragment implements OnItemLongClickListener {

	private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Set in onActivityCreated and read by both handlers, so taps assume that method has already
	 * run.
	 */
	private Tenant tenant;

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppSettings appSettings = new AppSettings(getActivity());
		tenant = appSettings.getTenant();

		final int backgroundColor = tenant.getBackgroundColor();
		
		ListView listView = getListView();
		initListView(listView, getDivider(backgroundColor), backgroundColor);
		
		// Converts 10 dp to pixels. At density 2.0 this gives 20 px; the cast truncates, so
		// density 1.33 gives 13 px.
		int padding = (int) (10 * getDisplayMetrics(getActivity()).density);
		listView.setPadding(padding, 0, padding, 0);
		listView.setBackgroundColor(backgroundColor);

		List<Setting> settings = new ArrayList<SettingsFragment.Setting>();

		// The back entry has image 0 and no enabling flag. Taps on it reach the final else branch
		// of onListItemClick.
		addSetting(settings, R.string.setting_back, 0, true);
		addSetting(settings, R.string.setting_tutorial,
				R.drawable.setting_tutorial, true);
		addSetting(settings, R.string.setting_categories,
				R.drawable.setting_categories, true);
		addSetting(settings, R.string.setting_categories_sort,
				R.drawable.setting_categories_sort, true);
		addSetting(settings, R.string.setting_country,
				R.drawable.setting_country,
				appSettings.isCountrySelectionActive());
		// Only OAuth tenants get an account entry. It is either login or logout, depending on
		// whether a stored OAuth value exists; TextUtils.isEmpty treats null and "" alike.
		if(tenant.isOauth()) {
			if(TextUtils.isEmpty(appSettings.getOauth())) {
				addSetting(settings, R.string.premium_content_login,
						R.drawable.setting_login, true);
			}else {
				addSetting(settings, R.string.premium_content_logout,
						R.drawable.setting_logout, true);
			}
		}
		addSetting(settings, R.string.setting_notifications,
				R.drawable.setting_notification, true);
		// These calls use the String overload: the entry is listed when the tenant value is
		// non-null, even if it is empty.
		addSetting(settings, R.string.setting_rate, R.drawable.setting_rate,
				tenant.getRateUrl());
		addSetting(settings, R.string.setting_recommend,
				R.drawable.setting_mail, tenant.isRecommend());
		addSetting(settings, R.string.setting_feedback,
				R.drawable.setting_feedback, tenant.getFeedbackTo());
		addSetting(settings, R.string.setting_follow,
				R.drawable.setting_follow, tenant.getFollowUrl());
		addSetting(settings, R.string.setting_about, R.drawable.setting_about,
				tenant.getAboutUrl());
		addSetting(settings, R.string.setting_privacy,
				R.drawable.setting_privacy, tenant.getPrivacyUrl());
		addSetting(settings, R.string.setting_terms, R.drawable.setting_terms,
				tenant.getTermsUrl());

		// The call order above is the display order, because entries are appended in sequence.
		SettingsAdapter adapter = new SettingsAdapter(getActivity(), settings,
				tenant.getName());
		setListAdapter(adapter);
		
		getListView().setOnItemLongClickListener(this);
		
		Analytics.getInstance().otherPages();
	}

	/**
	 * Skips an entry whose label resource resolves to empty text, whatever the flag, so a tenant's
	 * resources can hide any entry.
	 */
	private void addSetting(List<Setting> settings, int key, int image,
			boolean include) {
		if (getString(key).length() > 0 && include) {
			settings.add(new Setting(key, image));
		}
	}

	/**
	 * A null value hides the entry; any non-null value, including "", shows it.
	 */
	private void addSetting(List<Setting> settings, int key, int image,
			String include) {
		if (getString(key).length() > 0 && include != null) {
			settings.add(new Setting(key, image));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick() position=" + position);

		final AppSettings appSettings = new AppSettings(getActivity());

		// Entries are matched by the string resource id stored in name, not by the label text.
		final Setting item = (Setting) getListAdapter().getItem(position);

		if (item.name == R.string.setting_tutorial) {
			openFragment(new TutorialPagerFragment());
		} else if (item.name == R.string.setting_country) {
			openFragment(new CountriesFragment());
		} else if (item.name == R.string.setting_categories) {
			openFragment(new CategorySettingsFragment());
		} else if (item.name == R.string.setting_categories_sort) {
			openFragment(new CategorySortFragment());
		} else if (item.name == R.string.premium_content_login) {
			if(!BaseNewsClientTask.isNetworkActive(getActivity())) {
				SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageLogin);
			}else {
				// The login page is server_url plus "/oauth/" plus the access token, opened with
				// an empty title.
				String url = getString(R.string.server_url)+"/oauth/"+appSettings.getAccessToken();
				Log.d(LOG_TAG, "premium content login");
				openBrowserFragment(url, "");
			}
		} else if (item.name == R.string.premium_content_logout) {
			logout(appSettings);
		} else if (item.name == R.string.setting_notifications) {
			openFragment(new NotificationSettingsFragment());
		} else if (item.name == R.string.setting_rate) {
			// The rate entry exists only when getRateUrl() was non-null while the list was built.
			Uri uri = Uri.parse(tenant.getRateUrl());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(goToMarket);
		} else if (item.name == R.string.setting_recommend) {
			// The share is recorded as undefined before the share chooser opens.
			Analytics.getInstance().trackSharing("Undefined", "OK",
					SHARETYPE.UNDEFINED);
			startAppShareClient(getActivity(), appSettings, tenant);
		} else if (item.name == R.string.setting_feedback) {
			String name = tenant.getName();
			// Opens a mail chooser with the feedback address as the only recipient and a subject
			// formatted with the tenant name.
			startMailClient(getActivity(), getString(R.string.chooserTitle),
					new String[] { tenant.getFeedbackTo() }, getString(
							R.string.setting_feedback_subject, name), null);
		} else if (item.name == R.string.setting_follow) {
			openBrowserFragment(tenant.getFollowUrl(),
					getString(item.name, tenant.getName()));
		} else if (item.name == R.string.setting_about) {
			String version ="";
			
			try {
				// If the package lookup fails, version stays "" and the URL still gets a version
				// parameter, just with no value.
				version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.v(LOG_TAG, e.getMessage());
			}
			
			String url = tenant.getAboutUrl();
			
			// For version 1.2, "about?lang=en" becomes "about?lang=en&version=1.2", "about"
			// becomes "about?version=1.2", and "about?version=" becomes "about?version=1.2".
			if(url.endsWith("version=")) {
				url = url+version;
			}else if(url.contains("?")) {
				url = url +"&version="+version;
			}else {
				url = url + "?version="+version;
			}
			
			openBrowserFragment(url,
					getString(item.name, tenant.getName()));
		} else if (item.name == R.string.setting_privacy) {
			openBrowserFragment(tenant.getPrivacyUrl(), getString(item.name));
		} else if (item.name == R.string.setting_terms) {
			openBrowserFragment(tenant.getTermsUrl(), getString(item.name));
		} else {
			// setting_back
			getActivity().onBackPressed();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// Only the about entry consumes the long press. For any other entry this returns false,
		// which leaves the event unhandled by this listener.
		boolean consume = true;
		final Setting item = (Setting) getListAdapter().getItem(position);

		if (item.name == R.string.setting_about) {
			String text = tenant.getName();
			
			try {
				text = text + " " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.v(LOG_TAG, e.getMessage());
			}
			
			Log.d(LOG_TAG, text);

			Toast toast = Toast.makeText(getActivity(), text,
					Toast.LENGTH_SHORT);

			// The message view is found by the platform id. Only text that is exactly black is
			// recoloured; any other colour, or a view that is not a TextView, is left unchanged.
			View v = toast.getView().findViewById(android.R.id.message);

			if (v instanceof TextView) {

				TextView textView = (TextView) v;

				if (textView.getCurrentTextColor() == Color.BLACK) {
					textView.setTextColor(Color.WHITE);
				}
			}

			toast.show();
		} else {
			consume = false;
		}

		return consume;
	}

	/**
	 * Replaces the whole content area and adds the change to the back stack, so back returns to
	 * settings. The animations are, in order, for entering, exiting, pop-entering and pop-exiting.
	 */
	public void openFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.up_enter, R.anim.wait, R.anim.wait,
				R.anim.down_exit);

		ft.replace(android.R.id.content, fragment).addToBackStack(null)
				.commit();
	}

	private void openBrowserFragment(String link, String title) {
		
		// When offline, a dialog is shown and no fragment is pushed; analytics counts a page only
		// when the browser actually opens.
		if(!BaseNewsClientTask.isNetworkActive(getActivity())) {
			SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageContent);
		}else {
			Analytics.getInstance().otherPages();
	
			BrowserFragment fragment = new BrowserFragment();
			fragment.setHeaderVisible(true);
			// the link may carry the access token, so only the title is logged
			Log.d(LOG_TAG, "openBrowserFragment() title="+title);
			fragment.setLink(link);
			fragment.setTitle(title);
	
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	
			ft.setCustomAnimations(R.anim.up_enter, R.anim.wait, R.anim.wait,
					R.anim.down_exit);
	
			ft.replace(android.R.id.content, fragment).addToBackStack(null)
					.commit();
		}
	}

	private void logout(final AppSettings appSettings) {
		if(!BaseNewsClientTask.isNetworkActive(getActivity())) {
			SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageLogout);
		}else {
			// Uses the same OAuth path as login, with logout=true added as the only query
			// parameter.
			String url = getString(R.string.server_url)+"/oauth/"+appSettings.getAccessToken()+"?logout=true";
	
			Request<Void> request = new Request<Void>(Request.Method.GET, url, null) {
	
				@Override
				protected void deliverResponse(Void response) {
					// Runs after a successful response. It flags a forced reload and leaves this
					// screen, so the list is rebuilt with the login entry next time.
					appSettings.setForceReload(true);
					getActivity().onBackPressed();
				}
	
				@Override
				protected Response<Void> parseNetworkResponse(
						NetworkResponse response) {
					Log.d(LOG_TAG, "logout() status="+response.statusCode);
					
					// Whatever status arrives here is only logged; the result carries no body.
					return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
				}
			};
			
			// With caching off, each logout goes to the server instead of being answered from a
			// cached response.
			request.setShouldCache(false);
			
			// The logout goes through the app's shared request queue. The request has no error
			// listener, so a failed logout leaves this screen unchanged.
			BitmapLru.getRequestQueue(getActivity()).add(request);
		}
	}

	/**
	 * name doubles as the label resource and the dispatch key. image is a drawable id, with 0 for
	 * the back entry. value is never assigned in this class.
	 */
	public static class Setting {
		Setting(int name, int image) {
			this.image = image;
			this.name = name;
		}

		public int image;
		public int name;
		public int value;

	}

}
