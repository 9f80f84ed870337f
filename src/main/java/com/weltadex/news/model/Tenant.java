/*
 * Holds a brand's colours, images, feature flags, links and share or loyalty texts. It is built
 * either from app resources by the constructor or from the server's JSON by Gson, through
 * createFromJson or as the config of a ServerResponse. The context is transient, so it never
 * travels in JSON, and a Gson-made instance has none until createFromJson or setContext sets it.
 * getString depends on it. Text getters with arguments run the stored pattern through format,
 * which returns null when the server sent no pattern.
 */
package com.weltadex.news.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.weltadex.news.R;

/**
 * The brand or edition configuration ("config" of the server's answer). Colours are ARGB ints.
 * Texts with parameters are String.format patterns taking the getter's arguments in order.
 */
public class Tenant {
	private transient Context context;

	private String name;
	private String shortname;
	private boolean formal;
	private String lastconfig;
	private int refreshPeriod;
	private String summaryLayouts;

	/**
	 * A colour set by the constructor comes from resources. From JSON, a colour the answer leaves
	 * out is 0, which as ARGB is fully transparent black.
	 */
	private int backgroundColor;
	private int settingsColor;
	private int searchColor;
	private int localColor;
	private int voteColor;
	private int introTextColor;
	private int introBackgroundColor;
	private int adBackgroundColor;
	private int adTextColor;
	private int transparentBackgroundColor;
	private String introImage;
	private String premiumImage;
	private String premiumDialogImage;

	private boolean oneSearch;
	private boolean premiumsearch;
	private boolean oauth;
	private boolean recommend;
	private String premiumInapp;
	private String premiumCategory;
	private String premiumCategoryInapp;
	private String premiumCategoryOauth;

	private String rateUrl;
	private String feedbackTo;
	private String followUrl;
	private String aboutUrl;
	private String privacyUrl;
	private String termsUrl;
	private String twitterName;

	private String appShareTitle;
	private String appShareText;
	private String appShareHtml;
	private String appShareTwitter;
	private String articleShareTitle;
	private String articleShareText;
	private String articleShareHtml;
	private String articleShareTwitter;
	private String voteShareTitle;
	private String voteShareText;
	private String voteShareHtml;
	private String voteShareTwitter;
	private String voteResultShareTitle;
	private String voteResultShareText;
	private String voteResultShareHtml;
	private String voteResultShareTwitter;

	private String loyaltyPointRedeem;
	private String loyaltyPointFountText;
	private String loyaltyPointsCurrent;
	private String loyaltyProgramEnd;

	/**
	 * The brand's defaults from its resources.
	 */
	public Tenant(Context context) {
		this.context = context;
		Resources res = context.getResources();
		name = res.getString(R.string.app_name);
		shortname = res.getString(R.string.countryCode);
		introImage = res.getString(R.string.image_intro);
		// An empty resource string means no intro image, so the id of the bundled splash drawable
		// is stored as a decimal string instead. getIntroImage then returns a resource id in text
		// form.
		if (TextUtils.isEmpty(introImage)) {
			introImage = String.valueOf(R.drawable.splash_image);
		}
		backgroundColor = res.getColor(R.color.white);
		// The intro background and the ad text follow the white background. The settings, search,
		// local, vote and intro text colours all share the brand colour. Links, share texts and
		// feature flags are not set here, so a resource-built tenant returns null or false for
		// them.
		introBackgroundColor = backgroundColor;
		introTextColor = res.getColor(R.color.brand);
		settingsColor = introTextColor;
		searchColor = introTextColor;
		localColor = introTextColor;
		voteColor = introTextColor;
		adBackgroundColor = res.getColor(R.color.ltgray);
		adTextColor = backgroundColor;
		transparentBackgroundColor = res.getColor(R.color.overlay);
		// The default rating link opens the market entry of the installed package. A tenant read
		// from JSON keeps whatever rateUrl the server sent.
		rateUrl = "market://details?id=" + context.getPackageName();
	}

	/**
	 * Returns null for null or unreadable JSON.
	 */
	public static Tenant createFromJson(Context context, String json) {
		try {
			// Gson returns null for null or empty input. Malformed text raises a
			// JsonSyntaxException, a subclass of JsonParseException, and both cases end as null
			// here.
			Tenant tenant = new Gson().fromJson(json, Tenant.class);
			if (tenant != null) {
				// Gson skips the transient context, so it is set before the tenant is handed out.
				tenant.context = context;
			}
			return tenant;
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String formatTwitterText(String format, String text, String url, String s3, String s4, String twitterName) {
		return String.format(format, text, url, s3, s4, twitterName);
	}

	/**
	 * When no pattern is configured this returns null instead of throwing. String.format ignores
	 * surplus arguments, but a pattern that needs more arguments than it is given throws
	 * MissingFormatArgumentException.
	 */
	private static String format(String pattern, Object... args) {
		return pattern == null ? null : String.format(pattern, args);
	}

	public void setContext(Context context) { this.context = context; }

	/**
	 * The formal text for a formal tenant, falling back to the informal one where it is missing.
	 */
	public String getString(int informalResId, int formalResId) {
		// Only a formal tenant tries the formal text. A missing formal resource throws
		// NotFoundException, which is swallowed so the informal text is used. Without a context
		// set, this throws NullPointerException.
		if (formal) {
			try {
				return context.getString(formalResId);
			} catch (Resources.NotFoundException e) {
			}
		}
		return context.getString(informalResId);
	}

	public String getName() { return name; }
	public String getShortname() { return shortname; }
	public boolean isFormal() { return formal; }
	public String getLastconfig() { return lastconfig; }
	public void setLastconfig(String lastconfig) { this.lastconfig = lastconfig; }
	public int getRefreshPeriod() { return refreshPeriod; }
	public String getSummaryLayouts() { return summaryLayouts; }

	public int getBackgroundColor() { return backgroundColor; }
	public int getSettingsColor() { return settingsColor; }
	public int getSearchColor() { return searchColor; }
	public int getLocalColor() { return localColor; }
	public int getVoteColor() { return voteColor; }
	public int getIntroTextColor() { return introTextColor; }
	public int getIntroBackgroundColor() { return introBackgroundColor; }
	public int getAdBackgroundColor() { return adBackgroundColor; }
	public int getAdTextColor() { return adTextColor; }
	public int getTransparentBackgroundColor() { return transparentBackgroundColor; }
	public String getIntroImage() { return introImage; }
	public String getPremiumImage() { return premiumImage; }
	public String getPremiumDialogImage() { return premiumDialogImage; }

	public boolean isOneSearch() { return oneSearch; }
	public boolean isPremiumsearch() { return premiumsearch; }
	public boolean isOauth() { return oauth; }
	public boolean isRecommend() { return recommend; }
	public String getPremiumInapp() { return premiumInapp; }
	/**
	 * Example: a premiumCategory pattern "%s is premium" with category Sport gives "Sport is
	 * premium".
	 */
	public String getPremiumCategory(String category) { return format(premiumCategory, category); }
	public String getPremiumCategoryInapp(String category) { return format(premiumCategoryInapp, category); }
	public String getPremiumCategoryOauth(String category) { return format(premiumCategoryOauth, category); }

	public String getRateUrl() { return rateUrl; }
	public String getFeedbackTo() { return feedbackTo; }
	public String getFollowUrl() { return followUrl; }
	public String getAboutUrl() { return aboutUrl; }
	public String getPrivacyUrl() { return privacyUrl; }
	public String getTermsUrl() { return termsUrl; }
	public String getTwitterName() { return twitterName; }

	public String getAppShareTitle() { return appShareTitle; }
	public String getAppShareText() { return appShareText; }
	public String getAppShareHtml() { return appShareHtml; }
	public String getAppShareTwitter(String url) { return format(appShareTwitter, url); }
	/**
	 * The article share texts receive category, link and text in that order, and a pattern may
	 * pick them by position, e.g. %2$s for the link.
	 */
	public String getArticleShareTitle(String category, String link, String text) { return format(articleShareTitle, category, link, text); }
	public String getArticleShareText(String category, String link, String text) { return format(articleShareText, category, link, text); }
	public String getArticleShareHtml(String category, String link, String text) { return format(articleShareHtml, category, link, text); }
	public String getArticleShareTwitter(String category, String link) { return format(articleShareTwitter, category, link); }
	public String getVoteShareTitle(String question, String url) { return format(voteShareTitle, question, url); }
	public String getVoteShareText(String question, String url) { return format(voteShareText, question, url); }
	public String getVoteShareHtml(String question, String url) { return format(voteShareHtml, question, url); }
	/**
	 * The Twitter variants put the twitter URL first, so in their patterns %1$s is that URL and
	 * %2$s the question.
	 */
	public String getVoteShareTwitter(String twitterUrl, String question, String url) { return format(voteShareTwitter, twitterUrl, question, url); }
	public String getVoteResultShareTitle(String question, String url) { return format(voteResultShareTitle, question, url); }
	public String getVoteResultShareText(String question, String url) { return format(voteResultShareText, question, url); }
	public String getVoteResultShareHtml(String question, String url) { return format(voteResultShareHtml, question, url); }
	public String getVoteResultShareTwitter(String twitterUrl, String question, String url) { return format(voteResultShareTwitter, twitterUrl, question, url); }

	public String getLoyaltyPointRedeem() { return loyaltyPointRedeem; }
	/**
	 * The int argument suits %d or %s. A pattern using %f would throw
	 * IllegalFormatConversionException.
	 */
	public String getLoyaltyPointFountText(int missing) { return format(loyaltyPointFountText, missing); }
	public String getLoyaltyPointsCurrent(int found) { return format(loyaltyPointsCurrent, found); }
	public String getLoyaltyProgramEnd(String end) { return format(loyaltyProgramEnd, end); }
}
