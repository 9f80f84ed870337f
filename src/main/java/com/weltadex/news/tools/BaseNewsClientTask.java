/*
 * Supplies the shared machinery for AsyncTask subclasses whose background work yields a
 * ReturnCode. onPostExecute dismisses the optional progress dialog, then sends that code to
 * onSuccess or to a handler that shows a dialog. In between, the helpers turn categories and
 * articles into ContentProviderOperation inserts against four provider URIs resolved in the
 * constructor, and clearContent deletes all four. addInsertsForArticles drains a category's
 * article list: type-1 articles are packed by measured pixel height into shared content pages, and
 * the others become their own rows plus page rows. Loyalty points queued while packing are popped
 * by later content-page and article inserts, so calls on one instance share that queue in call
 * order.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.Article;
import com.weltadex.news.model.Category;
import com.weltadex.news.model.ContentElement;
import com.weltadex.news.model.Feed;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.view.fragment.CategoryListFragment;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * S is the type passed to execute; the background result is a ReturnCode dispatched in
 * onPostExecute.
 */
public abstract class BaseNewsClientTask<S> extends AsyncTask<S, Void, BaseNewsClientTask.ReturnCode> {

	private static final String LOG_TAG = BaseNewsClientTask.class.getSimpleName();

	/**
	 * Each value selects exactly one handler in onPostExecute.
	 */
	public enum ReturnCode {
		OK, OFFLINE, SERVER_ERROR, CLIENT_ERROR 
	};

	/**
	 * Returns null when no network is active; both callers below test for null before isConnected.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkActive(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * True only if connected and the type and subtype pair counts as fast; for example, a
	 * connected Wi-Fi network gives true and a disconnected one gives false.
	 */
	public static boolean isNetworkFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected()) && isNetworkFast(info.getType(), info.getSubtype());
	}

	/**
	 * Wi-Fi counts as fast. On mobile, 1xRTT, CDMA, EDGE, GPRS, iDEN and UNKNOWN count as slow,
	 * and any subtype not listed reaches the default of fast. Every other connection type falls
	 * through to false.
	 */
	public static boolean isNetworkFast(int type, int subType) {
		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				return true;
			}
		}
		return false;
	}

	private final FragmentActivity activity;
	/**
	 * Created lazily by getHyphenatorFacade and reused for every later article on this task.
	 */
	private HyphenatorFacade hyphenatorFacade;
	/**
	 * May be null; it is dismissed before the result handlers run.
	 */
	private final Dialog progressDialog;
	private Gson gson;

	protected final AppSettings appSettings;
	protected final DisplayMetrics metrics;
	protected final int marginXS, marginS;

	/**
	 * Cached only for its Paint, which getTextHeight uses to measure summary text.
	 */
	private TextView textView;
	/**
	 * These three defaults stand until initLayout reads a tenant value; getImageHeight compares
	 * the source image's pixel size against them.
	 */
	private int layout1ColWidth = 300;   // 1 col  - 1/3
	private int layout2ColsWidth = 600;  // 2 cols - 2/3
	private int layout2RowsHeight = 700; // 2 rows - 2/3

	protected final Uri countryUri, categoryUri, articleUri, pageUri;

	
	/**
	 * The URIs, display metrics and margin sizes are read once here, so all page-size math later
	 * uses the device's metrics as they were at construction.
	 */
	public BaseNewsClientTask(FragmentActivity activity, Dialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		appSettings = new AppSettings(activity);
		countryUri = NewsContentProvider.getUri(getActivity(), "country");
		categoryUri = NewsContentProvider.getUri(getActivity(), "categories");
		articleUri = NewsContentProvider.getUri(getActivity(), "articles");
		pageUri = NewsContentProvider.getUri(getActivity(), "pages");

		metrics = UiUtils.getDisplayMetrics(getActivity());

		marginXS = getActivity().getResources().getDimensionPixelSize(R.dimen.marginXS);
		marginS = getActivity().getResources().getDimensionPixelSize(R.dimen.marginS);
	}

	protected FragmentActivity getActivity() {
		return activity;
	}

	protected String getAccessToken() {
		return appSettings.getAccessToken();
	}

	protected String getCountry() {
		return appSettings.getCountryCode();
	}

	/**
	 * The language only matters on the first call; later calls return the same instance whatever
	 * language they pass.
	 */
	public synchronized HyphenatorFacade getHyphenatorFacade(String defaultLanguage) {
		if (hyphenatorFacade == null) {
			hyphenatorFacade = new HyphenatorFacade(getActivity(), defaultLanguage);
		}
		return hyphenatorFacade;
	}

	/**
	 * All four deletes go to the content resolver as one applyBatch on the provider's authority; a
	 * failure surfaces to the caller as RemoteException or OperationApplicationException.
	 */
	protected void clearContent() throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newDelete(countryUri).build());
		operations.add(ContentProviderOperation.newDelete(articleUri).build());
		operations.add(ContentProviderOperation.newDelete(categoryUri).build());
		operations.add(ContentProviderOperation.newDelete(pageUri).build());
		getActivity().getContentResolver().applyBatch(NewsContentProvider.getAuthority(getActivity()), operations);
	}

	/**
	 * Appends one insert to the list without applying it. A negative position stores the category
	 * as inactive but still records that position. Sub-categories are flattened into a JSON array
	 * string; with none, c_categories is not set.
	 */
	protected void addInsertCategory(List<ContentProviderOperation> operationList, Category category, final int position) {
		ContentValues values = new ContentValues();
		values.put("c_id", category.getId());
		values.put("c_name", category.getName());
		values.put("c_image", category.getImage());
		values.put("c_color", getColor(category));
		values.put("c_link", category.getLink());
		values.put("c_text", category.getText());
		values.put("c_language", category.getLanguage());
		values.put("c_is_local", category.isLocal() ? 1 : 0);
		values.put("c_is_input", category.isInput() ? 1 : 0);
		values.put("c_is_search", category.isSearch() ? 1 : 0);
		values.put("c_is_top", category.isTop() ? 1 : 0);
		values.put("c_is_active", position >= 0 ? 1 : 0);
		values.put("c_position", position);
		values.put("c_last_position", 1);
		values.put("c_premium", category.getPremium());
		values.put("c_more_articles", category.isMoreArticles() ? 1 : 0);

		if (category.getCategories().size() > 0) {
			JsonArray jArray = new JsonArray();
			for (Category subCategory : category.getCategories()) {
				JsonObject jObj = new JsonObject();
				jObj.addProperty("id", subCategory.getId());
				jObj.addProperty("name", subCategory.getName());
				addJsonProperty(jObj, "image", subCategory.getImage());
				addJsonProperty(jObj, "color", subCategory.getColor());
				addJsonProperty(jObj, "text", subCategory.getText());
				addJsonProperty(jObj, "link", subCategory.getLink());
				jArray.add(jObj);
			}
			values.put("c_categories", jArray.toString());
		}

		values.put("c_loyalty_start", category.getLoyaltyStart());
		// A top category is also stored as fixed, even when it is not flagged fixed itself.
		values.put("c_fixed", category.isFixed() || category.isTop() ? 1 : 0);
		operationList.add(ContentProviderOperation.newInsert(categoryUri).withValues(values).build());
	}

	/**
	 * Skipping nulls leaves the key out of the JSON object, so no JSON null is written for absent
	 * sub-category fields.
	 */
	private void addJsonProperty(JsonObject jObj, String property, String value) {
		if (value != null) {
			jObj.addProperty(property, value);
		}
	}

	/**
	 * Reads a comma-separated triple such as "300,600,700" into the three thresholds. Any other
	 * number of parts keeps the current values, and a non-numeric part throws
	 * NumberFormatException after the earlier parts are assigned.
	 */
	private void initLayout(Tenant tenant) {
		if (tenant.getSummaryLayouts() != null) {
			String[] values = tenant.getSummaryLayouts().split(",");
			if (values.length == 3) {
				layout1ColWidth = Integer.parseInt(values[0]);
				layout2ColsWidth = Integer.parseInt(values[1]);
				layout2RowsHeight = Integer.parseInt(values[2]);
			}
		}
	}

	/**
	 * Consumes category.getArticles() until it is empty. posInCategory advances once per emitted
	 * row, whether that row is an article or a content page.
	 */
	protected void addInsertsForArticles(ArrayList<ContentProviderOperation> operations, Tenant tenant,
			Category category,
			List<Article> articles, boolean hyphenateAll, int posInCategory) {

		initLayout(tenant);
		// The usable page is the screen minus three extra-small margins and the small text size,
		// and minus two small margins across. For example, 1920x1080 with marginXS 8, textSizeS 28
		// and marginS 16 gives 1868 high and 1048 wide.
		int pageHeight = metrics.heightPixels - (3 * marginXS) - getActivity().getResources().getDimensionPixelSize(R.dimen.textSizeS);
		int pageWidth = metrics.widthPixels - (2 * marginS);
		float pageRatio = (float) pageWidth / pageHeight;
		int h;
		
		List<ContentElement> content = new ArrayList<ContentElement>();
		int contentHeight = 0;

		// The head is examined each pass, but a type-1 head is removed by addArticle2Content. That
		// method may instead take any later article in list order that fits.
		while (category.getArticles().size() > 0) {
			Article article = category.getArticles().get(0);

			// type 1: summary, collected into a shared content page
			if (article.getType() == 1) {
				h = addArticle2Content(content, contentHeight, pageWidth, pageHeight, pageRatio, category.getArticles(),
						marginXS, marginS);
				// contentHeight grows by height plus margin. With pageHeight 1868 and margin 16,
				// two 900px items give 916 and then 1832, after which a 100px item no longer fits.
				if (h > 0) {
					contentHeight += h;
				} else {
					// A zero result flushes the page as one row and empties it. On the next pass
					// the empty page accepts the first candidate, so the loop keeps making
					// progress.
					addInsertArticleContent(operations, category.getId(), content, posInCategory++, 1);
					content.clear();
					contentHeight = 0;
				}
			} else {
				// Article
				category.getArticles().remove(0);
				addInsertArticle(operations, category.getId(), article, posInCategory++, 1, hyphenateAll, category
						.getLoyaltyStart() == 0);
				addInsertPages(operations, category.getId(), article.getId(), article.getHtml());
			}
		}

		// A partly filled last page is emitted as the final row.
		if (content.size() > 0) {
			addInsertArticleContent(operations, category.getId(), content, posInCategory++, 1);
		}
	}

	/** Returns the height added to the content (including margin), or 0 if no remaining article fits */
	private int addArticle2Content(List<ContentElement> content, int contentHeight, int pageWidth, int pageHeight,
			float pageRatio, List<Article> articles, int textPadding, int margin) {

		int h;
		int i = 0;
		// Scans from the head and takes the first article that fits. A height of 0 means the
		// article has not been measured yet, and the measured value is cached on the article, so
		// later scans reuse it.
		while (i < articles.size()) {
			Article article = articles.get(i);
			h = article.getHeight();

			if (h == 0) {
				if (article.getImage() == null) {
					// A text-only element is the summary's wrapped height plus padding above and
					// below, measured inside the padded width.
					h = textPadding * 2 + getTextHeight(pageWidth - (2 * textPadding), article.getSummary());
				} else {
					h = getImageHeight(article, pageWidth, pageHeight);
				}
				article.setHeight(h);
			}

			// An empty page accepts any article, even one taller than the page; otherwise the
			// article must fit within the remaining height.
			if (contentHeight == 0 || contentHeight + h <= pageHeight) {
				articles.remove(i);

				ContentElement element = new ContentElement();
				element.setId(article.getId());
				element.setText(article.getSummary());
				element.setImage(article.getImage());
				element.setHeight(h);
				element.setLink(article.getLink());
				if (article.getLoyaltyPoint() != null) {
					// Packed articles push their points here, and addInsertArticleContent and
					// addInsertArticle later pop from the end, most recent first.
					loyaltyPointQueue.add(article.getLoyaltyPoint());
				}
				content.add(element);

				return h + margin;
			} else {
				i++;
			}
		}

		return 0;
	}

	/**
	 * Built on first use with the regular text size in pixels and the normal font, so measured
	 * heights match that styling.
	 */
	private TextView getTextView() {
		if (textView == null) {
			textView = new TextView(getActivity());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources()
					.getDimensionPixelSize(R.dimen.textSize));
			textView.setTypeface(FontUtils.getNormal(getActivity()));
		}
		return textView;
	}

	/**
	 * The summary is parsed as HTML first, so markup does not take up width; the layout wraps at
	 * the given width with no added line spacing.
	 */
	private int getTextHeight(int width, String text) {
		@SuppressWarnings("deprecation")
		Layout layout = new StaticLayout(Html.fromHtml(text), getTextView().getPaint(), width,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		return layout.getHeight();
	}

	/**
	 * Without both image dimensions the element takes the full screen height. Images taller than
	 * the two-row threshold also take the full screen height. Narrow images are scaled to the page
	 * width and capped at the page height; for example, 300x200 at width 1048 gives 698. Wider
	 * images are scaled the same way, but above the two-column width they snap by aspect ratio:
	 * 1200x250 gives a quarter page, and 800x500 gives a full page. Any result reaching the page
	 * height becomes the screen height.
	 */
	private int getImageHeight(Article article, int pageWidth, int pageHeight) {
		int h;
		if (article.getImgwidth() != 0 && article.getImgheight() != 0) {

			if (article.getImgheight() > layout2RowsHeight) {
				h = metrics.heightPixels;
			} else if (article.getImgwidth() <= layout1ColWidth) {
				h = (article.getImgheight() * pageWidth) / article.getImgwidth();
				if (h > pageHeight) {
					h = pageHeight;
				}
			} else {
				h = (article.getImgheight() * pageWidth) / article.getImgwidth();
				if (article.getImgwidth() > layout2ColsWidth) {
					if (article.getImgwidth() >= (4 * article.getImgheight())) {
						h = pageHeight / 4;
					} else if (article.getImgwidth() > (2 * article.getImgheight())) {
						h = pageHeight / 2;
					} else {
						h = pageHeight;
					}
				}
				if (h >= pageHeight) {
					// The screen height exceeds pageHeight, so an element this tall is accepted
					// only on an empty page and leaves no room for another.
					h = metrics.heightPixels;
				}
			}

		} else {
			h = metrics.heightPixels;
		}

		return h;
	}

	/**
	 * Stack of loyalty points collected during packing and shared by the insert methods of this
	 * instance.
	 */
	private List<String> loyaltyPointQueue = new ArrayList<String>();
	
	/**
	 * The summary is hyphenated only at positions 0 to 2 or when hyphenateAll is set; otherwise it
	 * is stored raw with 0 lines. The language comes from the feed, or else from the country
	 * setting.
	 */
	protected void addInsertArticle(List<ContentProviderOperation> operationList, String categoryId, Article article,
			int posInCategory, int posInCluster, boolean hyphenateAll, boolean addLoyaltyPoint) {
		String summary = article.getSummary();
		String language = null;
		if (article.getFeed() != null) {
			language = article.getFeed().getLanguage();
		}
		if (language == null) {
			language = appSettings.getCountryLanguage();
		}

		int lines = 0;
		if (posInCategory < 3 || hyphenateAll) {
			if (summary != null) {
				HyphenatorFacade.HyphenatorResult result = getHyphenatorFacade(language).hyphenate(language, summary);
				summary = result.text;
				lines = result.lines;
			}
		}

		ContentValues values = new ContentValues();
		values.put("a_id", article.getId());
		values.put("a_category_id", categoryId);
		values.put("a_title", article.getTitle());
		values.put("a_topic", article.getTopic());
		values.put("a_author", article.getAuthor());
		values.put("a_summary", summary);
		values.put("a_summary_lines", lines);
		values.put("a_summary_original", article.getSummary());
		// The publication date must be non-null, since getTime is called on it directly.
		values.put("a_publication_date", article.getPublicationDate().getTime());
		values.put("a_cluster_id", article.getClusterId());
		values.put("a_link", article.getLink());
		values.put("a_image", article.getImage());
		values.put("a_image_author", article.getImageAuthor());
		values.put("a_words", article.getWords());
		values.put("a_pos_in_category", posInCategory);
		values.put("a_pos_in_cluster", posInCluster);
		values.put("a_cluster_size", article.getSize());

		// some more information that might not exist
		int pages = article.getHtml() == null ? 0 : article.getHtml().size();
		if (article.getFeed() != null) {
			values.put("a_feed_id", article.getFeed().getId());
			values.put("a_feed_image", article.getFeed().getImage());
			values.put("a_feed_title", article.getFeed().getTitle());
			values.put("a_feed_language", article.getFeed().getLanguage());
			values.put("a_feed_show_link", article.getFeed().isShowlink() ? 1 : 0);
			values.put("a_feed_content", article.getFeed().getContent());
			if ("html".equals(article.getFeed().getContent())) {
				pages = 0;
			}
			values.put("a_feed_track", article.getFeed().getTrack());
		}
		values.put("a_pages", pages);
		values.put("a_vote", article.getVote());
		// Vote fields are stored only with vote text, an end date and exactly two answers.
		if (article.getVote() != null && article.getVote().length() > 0 && article.getVoteend() != null
				&& article.getAnswers() != null && article.getAnswers().size() == 2) {
			values.put("a_voteend", article.getVoteend().getTime());
			values.put("a_answer1", article.getAnswers().get(0));
			values.put("a_answer2", article.getAnswers().get(1));
			if (article.getVoteresult() != null && article.getVoteresult().size() == 2) {
				int voteresult1 = article.getVoteresult().get(0);
				int voteresult2 = article.getVoteresult().get(1);
				// A pair summing to under 100 has its second value recomputed; for example, 40 and
				// 55 become 40 and 60. Sums of 100 or more are stored unchanged.
				if ((voteresult1 + voteresult2) < 100) {
					Log.d(LOG_TAG, "yes=" + voteresult1);
					Log.d(LOG_TAG, "no=" + voteresult2);
					voteresult2 = 100 - voteresult1;
				}
				values.put("a_voteresult1", voteresult1);
				values.put("a_voteresult2", voteresult2);
			}
			values.put("a_voteart", article.getVoteart());
			values.put("a_myvote", article.getMyvote());
			values.put("a_votetotal", article.getVotetotal());
		}
		List<Feed> similar = article.getSimilar();
		// Stores up to three feed images from the similar list, in list order.
		if (similar != null) {
			int size = similar.size();
			if (size > 2) {
				values.put("a_brand_image3", similar.get(2).getImage());
			}
			if (size > 1) {
				values.put("a_brand_image2", similar.get(1).getImage());
			}
			if (size > 0) {
				values.put("a_brand_image1", similar.get(0).getImage());
			}
		}
		values.put("a_summary_image", article.getSummaryimage());
		if (article.getGallery() != null && article.getGallery().size() > 0) {
			values.put("a_gallery", getGson().toJson(article.getGallery()));
			values.put("a_gallery_size", article.getGallery().size());
		}
		values.put("a_vast", article.getVast());
		values.put("a_video", article.getVideo());

		String loyaltyPoint = article.getLoyaltyPoint();
		// An article without its own point takes the most recently queued one, but only when the
		// caller allows it.
		if (loyaltyPoint == null && addLoyaltyPoint) {
			if (loyaltyPointQueue.size() > 0) {
				loyaltyPoint = loyaltyPointQueue.remove(loyaltyPointQueue.size() - 1);
			}
		}

		values.put("a_loyalty_point", loyaltyPoint);
		values.put("a_price", article.getPrice());

		// check for image only article
		if (article.getImage() != null && TextUtils.isEmpty(article.getSummary())) {
			ContentElement element = new ContentElement();
			element.setId(article.getId());
			element.setImage(article.getImage());
			element.setText(article.getTitle());
			element.setHeight(metrics.heightPixels);
			element.setLink(article.getLink());

			List<ContentElement> content = new ArrayList<ContentElement>();
			content.add(element);
			values.put("a_content", getGson().toJson(content));
		}

		operationList.add(ContentProviderOperation.newInsert(articleUri).withValues(values).build());
	}

	/**
	 * Stores a content-page row with no article id and an empty title, and serializes the elements
	 * as JSON. It takes one queued loyalty point if any remain, and leaves the rest for later
	 * rows.
	 */
	protected void addInsertArticleContent(List<ContentProviderOperation> operationList, String categoryId,
			List<ContentElement> content, int posInCategory, int posInCluster) {
		ContentValues values = new ContentValues();
		values.put("a_category_id", categoryId);
		values.put("a_pos_in_category", posInCategory);
		values.put("a_pos_in_cluster", posInCluster);
		values.put("a_content", getGson().toJson(content));
		values.put("a_title", "");

		if (loyaltyPointQueue.size() > 0) {
			values.put("a_loyalty_point", loyaltyPointQueue.remove(loyaltyPointQueue.size() - 1));
		}

		operationList.add(ContentProviderOperation.newInsert(articleUri).withValues(values).build());
	}

	/**
	 * Writes one row per page, numbered from 0 and keyed by "categoryId/articleId", so the same
	 * article under two categories gets separate page rows.
	 */
	protected void addInsertPages(List<ContentProviderOperation> operationList, String categoryId, String articleId,
			List<String> pages) {
		if (pages != null) {
			for (int i = 0; i < pages.size(); i++) {
				ContentValues pageValues = new ContentValues();
				pageValues.put("p_article_id", categoryId + "/" + articleId);
				pageValues.put("p_number", i);
				pageValues.put("p_content", pages.get(i));

				operationList.add(ContentProviderOperation.newInsert(pageUri).withValues(pageValues).build());
			}
		}
	}

	/**
	 * An unparsable color string is ignored, and the tenant colors apply in order: search, then
	 * local, then vote category. If none applies the result is 0.
	 */
	protected int getColor(Category category) {
		String color = category.getColor();
		if (color != null) {
			try {
				return Color.parseColor(color);
			} catch (IllegalArgumentException e) {
			}
		}

		Tenant tenant = appSettings.getTenant();
		return category.isSearch() ? tenant.getSearchColor() : category.isLocal() ? tenant.getLocalColor(): APIConstants.isVoteCategory(category.getId()) ? tenant.getVoteColor()  : 0;
	}

	/**
	 * One default Gson instance serves all JSON serialization for this task.
	 */
	private Gson getGson() {
		if (gson == null) {
			gson = new GsonBuilder().create();
		}
		return gson;
	}

	/**
	 * A dismissal error from a detached window is logged instead of thrown, so the matching
	 * handler still runs.
	 */
	@Override
	protected void onPostExecute(ReturnCode rc) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "progress dialog not attached to window manager.");
			}
		}

		switch (rc) {
		case OK:
			onSuccess();
			break;
		case OFFLINE:
			onOffline();
			break;
		case SERVER_ERROR:
			onServerError();
			break;
		case CLIENT_ERROR:
			onClientError();
			break;
		}
	}

	protected abstract void onSuccess();

	/**
	 * With no recorded article access there is nothing stored to show, so a retry dialog appears;
	 * otherwise a notice appears.
	 */
	protected void onOffline() {
		if (isNoData()) {
			showRetryDialog(activity);
		} else {
			SimpleDialogFragment.showOffline(activity, R.string.offlineTitle, R.string.offlineMessage);
		}
	}

	protected void onServerError() {
		if (isNoData()) {
			showRetryDialog(activity);
		} else {
			SimpleDialogFragment.showOffline(activity, R.string.serverErrorTitle, R.string.serverErrorMessage);
		}
	}

	/**
	 * Reports the error to analytics before showing the dialog.
	 */
	protected void onClientError() {
		Analytics.getInstance().trackError("Client database error");
		SimpleDialogFragment.show(activity, R.string.clientErrorTitle, R.string.clientErrorMessage);
	}

	/**
	 * A last-access value of 0 is taken to mean that no articles have been accessed yet.
	 */
	protected boolean isNoData() {
		return appSettings.getLastArticleAccess() == 0;
	}

	/**
	 * On retry, the force-reload setting is stored first, and then the activity's content is
	 * replaced with a new CategoryListFragment.
	 */
	public static void showRetryDialog(final FragmentActivity activity) {
		Log.d(LOG_TAG, "showRetryDialog()");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(LOG_TAG, "restart CategoryListFragment");
				new AppSettings(activity).setForceReload(true);
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.replace(android.R.id.content, new CategoryListFragment());
				trans.commit();
			}
		};

		SimpleDialogFragment.showRetry(activity, R.string.noDataTitle, R.string.noDataMessage, R.string.retry, listener);
	}

}
