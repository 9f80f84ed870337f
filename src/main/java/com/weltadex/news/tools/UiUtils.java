/*
 * Static helpers for the app's views: colours and selectors for lists, view heights scaled from
 * the screen width, image loading into ImageViews, fitting a summary TextView to the screen, and
 * launching share and mail choosers. The image path of loadImage depends on the form of
 * requestUrl: null, a key in APIConstants.CATEGORY_IMG_RES, a base64 data URI, an http URL fetched
 * through Volley's ImageLoader, or anything else. Each ImageView's tag holds its pending Volley
 * ImageContainer; loadImage sets and clears it, cancelLoadImage cancels through it, and
 * isImageLoaded reads it. Views with the MATRIX scale type get their bitmap cropped and scaled by
 * setScaledBitmap. fitSummaryViewToScreen picks a text size first and then adds the line-spacing
 * multiplier from getSummaryLineSpacingMult.
 */
package com.weltadex.news.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.view.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UiUtils {
	private static final String LOG_TAG = UiUtils.class.getSimpleName();
	
    public static final int HOME_ANIMATOR_DURATION = 350;
	/**
	 * Returned by fromHtml for null input, so callers always get a non-null Spanned.
	 */
	private static final Spanned EMPTY_SPANNED = Html.fromHtml("");
    /**
     * Substrings: any package whose name contains one of them is left out of the share and mail
     * choosers through isIgnoredPackage.
     */
    private static final List<String> ignore = Arrays.asList(".bluetooth", ".dropbox", ".droid.qr", ".skype.", ".app.memo");
    /**
     * Substrings checked by isPreferedPackage; plain-text share targets that match one are moved
     * to the front of the chooser list.
     */
    private static final List<String> prefered = Arrays.asList("android.apps.plus", "com.whatsapp", "com.path");
    
    public static Spanned fromHtml(String text) {
    	return text == null ? EMPTY_SPANNED : Html.fromHtml(text);
    }
    
    @SuppressLint("NewApi")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
    	// setBackground exists only from API 16; older versions fall back to
    	// setBackgroundDrawable.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		view.setBackground(drawable);
    	} else {
    		view.setBackgroundDrawable(drawable);
    	}
    }

	/**
	 * Raises the HSV value by 0.1 and clamps it to 1.0, leaving hue and saturation alone; for
	 * example, a value of 0.95 becomes 1.0. HSVToColor(float[]) returns an opaque colour, so any
	 * alpha in the input is lost.
	 */
	public static int getBrighterColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		hsv[2] += 0.1f;
		if (hsv[2] > 1.0f) {
			hsv[2] = 1.0f;
		}		
		return Color.HSVToColor(hsv);
	}

	public static Drawable getDivider(int backgroundColor) {
		int color = getBrighterColor(backgroundColor);
		// Fades from the brighter background colour at both ends to light grey in the middle.
		return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {color, 0xffdddddd, color});
	}
    
	public static Drawable getStateList(int backgroundColor) {
		int brighterColor = getBrighterColor(backgroundColor);
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(brighterColor);
		StateListDrawable stateListDrawable = new StateListDrawable();
		// Only the pressed state has a drawable, so rows draw nothing extra when they are not
		// pressed.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, shapeDrawable);
		return stateListDrawable;
	}
	
    public static ListView getListView(View rootView, int backgroundColor) {
    	// The root view must contain a ListView with the id android.R.id.list.
    	ListView list = rootView.findViewById(android.R.id.list);
    	initListView(list, getDivider(backgroundColor), backgroundColor);
    	return list;
    }

	public static void initListView(ListView list, Drawable divider, int backgroundColor) {
        list.setSelector(getStateList(backgroundColor));

		list.setDivider(divider);
        DisplayMetrics displayMetrics = getDisplayMetrics(list.getContext());
        // One density-independent pixel, rounded: density 1.5 gives 2 px and density 3.0 gives 3
        // px.
        list.setDividerHeight(Math.round(displayMetrics.density));
    	list.setVerticalScrollBarEnabled(false);
    	list.setCacheColorHint(backgroundColor);
	}
	
	@SuppressLint("NewApi")
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRealMetrics, from API 17, reports the full display size; older versions use
		// getMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(metrics);
		} else {
			display.getMetrics(metrics);
		}
		
		return metrics;
	}

	public static int getCategoryRowHeight(Context context) {
		Resources resources = context.getResources();
		return getCategoryRowHeight(getDisplayMetrics(context).widthPixels, resources.getDimensionPixelSize(R.dimen.categoryNameHeight));
	}
	
	public static int getCategoryRowHeight(Context context, DisplayMetrics metrics, int categoryHeight) {
		return getCategoryRowHeight(metrics.widthPixels, categoryHeight);
	}

	private static int getCategoryRowHeight(int displayWidth, int categoryHeight) {
		// Integer arithmetic that multiplies before dividing. With a width of 1080 and
		// categoryHeight 120, this is 960 * 132 / 280 = 452.
		return (displayWidth - categoryHeight) * 132 / 280; // ratio of files width/height
	}
	
	@SuppressLint("NewApi")
	public static void updateCategoryRowLayout(int height, View row, ImageView img, TextView text) {
		setViewHeight(row, height);
		setViewHeight(img, height);
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)text.getLayoutParams();
	    layoutParams.width = height;
	    layoutParams.topMargin = (height - layoutParams.height) / 2;
	    layoutParams.leftMargin = -(height - layoutParams.height) / 2;
	    text.setLayoutParams(layoutParams);
	    if (isOldAndroid()) {
	    	// Below API 14, the rotation goes through the animation library with zero duration, so
	    	// it takes effect at once.
	    	ObjectAnimator.ofFloat(text, "rotation", 0, 270).setDuration(0).start();
	    } else {
	    	text.setRotation(270f);
	    }
	}

	public static void updateCategoryRowLayout(Context context, View row, ImageView img, TextView text) {
		updateCategoryRowLayout(getCategoryRowHeight(context), row, img, text);
	}

	public static int getSettingsRowHeight(Context context) {
		// A width of 720 gives 720 * 58 / 320 = 130 after integer division.
		return getDisplayMetrics(context).widthPixels * 58 / 320; // ratio of files width/height
	}
	
	public static int getChartHeight(DisplayMetrics metrics) {
		// A width of 1080 gives 1080 * 578 / 640 = 975.
		return metrics.widthPixels * 578 / 640; // ratio of files width/height
	}
	
	public static void setViewHeight(View view, int height) {
    	// The view must already have layout params, for example from being added to a parent.
    	ViewGroup.LayoutParams params = view.getLayoutParams();
   		params.height = height;
    	view.setLayoutParams(params);
	}

	public static int getVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden view takes up no layout space.
		return visible ? View.VISIBLE : View.GONE;
	}
	
	public static boolean isImageLoaded(ImageView imageView) {
		ImageContainer imageContainer = (ImageContainer)imageView.getTag();
		// A null tag means no request is pending, either because none was made or because a
		// response or error cleared it, so the image counts as loaded.
		return imageContainer == null || imageContainer.getBitmap() != null;
	}

	public static void loadImage(Context context, ImageView imageView, int width, int height, String requestUrl) {
		try {
			// A string that parses as an int is used as a drawable resource id. Anything else goes
			// to the full loader without a listener or clipping; Integer.parseInt(null) also
			// throws NumberFormatException, so null reaches that path and clears the image.
			int resId = Integer.parseInt(requestUrl);
			imageView.setImageResource(resId);
		} catch (NumberFormatException e) {
			UiUtils.loadImage(BitmapLru.getImageLoader(context), imageView, width, height, requestUrl, null, false);
		}
	}
	
    public static void loadImage(ImageLoader imageLoader, final ImageView imageView, final int imageWidth, final int imageHeight, final String requestUrl,
    		final Runnable imageReadyListener, final boolean clip) {
    	// Holds the container of this view's earlier request, used either to cancel it or to leave
    	// a matching one running.
    	ImageContainer imageContainer = (ImageContainer)imageView.getTag();
    	if (requestUrl == null) {
        	cancelLoadImage(imageContainer, imageView);
			imageView.setImageBitmap(null);
    		return;
    	}
    	// The resource map is checked before any scheme, so a mapped key never triggers a network
    	// load.
    	Integer resId = APIConstants.CATEGORY_IMG_RES.get(requestUrl);
    	if (resId != null) {
    		// load resource
        	cancelLoadImage(imageContainer, imageView);
    		imageView.setImageResource(resId);
    		if (imageView.getScaleType() == ScaleType.MATRIX) {
        		// This assumes that the resource gives a BitmapDrawable.
        		Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        		setScaledBitmap(imageView, imageWidth, imageHeight, bitmap, clip);
    		}
    	} else if (requestUrl.startsWith("data:image")) {
        	cancelLoadImage(imageContainer, imageView);
    		String prefix = "base64,";
    		// Everything after the first "base64," is decoded as the payload; a data URI without
    		// that marker clears the image.
    		int index = requestUrl.indexOf(prefix);
    		if (index >= 0) {
    			byte[] decodedString = Base64.decode(requestUrl.substring(index + prefix.length()), Base64.DEFAULT);
        		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        		// Bytes that decode to no bitmap clear the image, as a missing marker does.
        		if (bitmap != null && imageView.getScaleType() == ScaleType.MATRIX) {
            		setScaledBitmap(imageView, imageWidth, imageHeight, bitmap, clip);
        		} else {
    				imageView.setImageBitmap(bitmap);
        		}
			} else {
				imageView.setImageBitmap(null);
			}
    	} else if (requestUrl.startsWith("http")) {
    		// The URL is encoded before the comparison below, so the same URL is recognised
    		// however it was passed.
    		final String encodedUrl = StringUtils.urlReplaceSpecialChar(requestUrl);

    		// Only an unfinished request for the same encoded URL is left running. Because the tag
    		// is cleared on success, a later call with that URL starts a new get.
    		if (imageContainer == null || !imageContainer.getRequestUrl().equals(encodedUrl)) {
    			cancelLoadImage(imageContainer, imageView);
    			imageView.setImageBitmap(null);
	    		try	{
	        		int maxWidth = getDisplayMetrics(imageView.getContext()).widthPixels;
	    			if (getDisplayMetrics(imageView.getContext()).density > 1.5) {
	    				// Above density 1.5, the decode width is capped. A 1080 px-wide screen at
	    				// density 3 gives 1.5 * 1080 / 3 = 540; at density 1.5 or less, the full
	    				// width is used.
	    				maxWidth = (int)(1.5 * getDisplayMetrics(imageView.getContext()).widthPixels / getDisplayMetrics(imageView.getContext()).density); 
	    			}
	
	        		// Volley may call onResponse synchronously from inside get with isImmediate
	        		// true, with a null bitmap on a cache miss. On a cache hit, the callback
	        		// clears the tag before the setTag below stores the already-filled container;
	        		// isImageLoaded still reports that as loaded.
	        		imageContainer = imageLoader.get(encodedUrl, new ImageListener() {
						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
	    					// A late response for a URL other than this request's is logged and
	    					// dropped.
	    					if (!isImmediate && !response.getRequestUrl().equals(encodedUrl)) { 
								Log.d(LOG_TAG, "onResponse() outdated url: " + response.getRequestUrl());
							} else if (response.getBitmap() != null) {
								Bitmap bitmap = response.getBitmap();
								if (imageView.getScaleType() == ScaleType.MATRIX) {
									setScaledBitmap(imageView, imageWidth, imageHeight, bitmap, clip);
								} else {
									imageView.setImageBitmap(bitmap);
								}
								imageView.setTag(null);

								// The listener runs only for asynchronous successes, not for
								// immediate cache hits. The error path runs it in every case.
								if (!isImmediate && imageReadyListener != null) {
									imageReadyListener.run();
								}
							}
						}
	
						@Override
						public void onErrorResponse(VolleyError error) {
					    	Log.d(LOG_TAG, "loadImage() error " + error.getMessage());
							imageView.setTag(null);

							if (imageReadyListener != null) {
								imageReadyListener.run();
							}
						}
	    	        }, maxWidth, 0/*maxHeight*/);
	        		imageView.setTag(imageContainer);

	    	    } catch (Exception e) {
	    	    	Log.d(LOG_TAG, "loadImage() exception " + e);
				}
    		}
    	} else {
        	// Any other scheme just clears the image.
        	cancelLoadImage(imageContainer, imageView);
			imageView.setImageBitmap(null);
    	}
    }
    
	private static void cancelLoadImage(ImageContainer imageContainer, ImageView imageView) {
		// With no container, the tag is left untouched.
		if (imageContainer != null) {
	    	imageContainer.cancelRequest();
	    	imageView.setTag(null);
		}
	}
	
	/**
	 * Fills imageWidth x imageHeight by cropping. When the bitmap is relatively taller than the
	 * target, it is scaled to the target width and shifted down by 1/7 of the excess height for
	 * portrait bitmaps, or 1/3 otherwise. When it is not, it is scaled to the target height and
	 * centred horizontally. Example: a 400x600 bitmap into 200x100 gives scale 0.5, a scaled
	 * height of 300, an excess of 200 and ofsy 28.
	 */
	public static void setScaledBitmap(ImageView imageView, int imageWidth, int imageHeight, Bitmap bitmap, boolean clip) {
		float scale;
		int ofsx = 0;
		int ofsy = 0;
		if (bitmap.getHeight() * imageWidth > bitmap.getWidth() * imageHeight) {
			scale = (float)imageWidth / bitmap.getWidth();
			int h = (int)(bitmap.getHeight() * scale);
			ofsy = h - imageHeight;
			if (bitmap.getHeight() > bitmap.getWidth()) {
				ofsy /= 7;
			} else {
				ofsy /= 3;
			}
		} else {
			scale = (float)imageHeight / bitmap.getHeight();
			ofsx =(int)(bitmap.getWidth() * scale) - imageWidth;
			ofsx /= 2;
		}
		
		// The view's own matrix is reset and reused; it only takes effect with the MATRIX scale
		// type, which callers in this class check for.
		Matrix matrix = imageView.getImageMatrix();
		matrix.reset();
		// Clipping cuts a sub-bitmap in source pixels, so the offsets and size are divided by
		// scale. In the example above, this cuts a 400x200 region at y = 56, and the matrix only
		// has to scale it. The checks keep the truncated crop size at 1 pixel or more.
		if (clip && imageWidth / scale > 1 && imageHeight / scale > 1) {
	    	matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap, Math.round(ofsx / scale), Math.round(ofsy / scale), (int)(imageWidth / scale), (int)(imageHeight / scale));
		} else {			
	    	matrix.postScale(scale, scale);
	    	// Without clipping, the whole bitmap is kept and the matrix shifts it so that the crop
	    	// window lines up with the view.
	    	matrix.postTranslate(-ofsx, -ofsy);
		}
		imageView.setImageMatrix(matrix);
		imageView.setImageBitmap(bitmap);			
	}

	public static boolean isLongSummary(Context context) {
		return isLongSummary(getDisplayMetrics(context));
	}
	
	private static boolean isLongSummary(DisplayMetrics metrics) {
		return false;
	}
	
	private static int getSummaryLines(DisplayMetrics metrics) {
		return 10;
	}
	
	public static float getSummaryLineSpacingMult(TextView summaryView, float height, DisplayMetrics metrics) {
		// Spacing is reset to 1.0 first, so that getLineHeight measures unspaced lines.
		summaryView.setLineSpacing(0, 1.0f);
		int summaryLines = getSummaryLines(metrics);
		// The multiplier that would make the summary's lines fill the height, clamped to the range
		// 1.1 to 1.25. Height 1000 with a line height of 100 gives 1.0, raised to 1.1. With a line
		// height of 70, it gives 1.43; since that is over 1.35, the text also grows by one density
		// unit as a side effect, and 1.25 is returned.
		float summaryLineSpacingMult = height / (summaryView.getLineHeight() * summaryLines);
		if (summaryLineSpacingMult < 1.1) {
        	summaryLineSpacingMult = 1.1f;
			
		} else if (summaryLineSpacingMult > 1.25) {
			if (summaryLineSpacingMult > 1.35) {
				float textSize = summaryView.getTextSize();
				textSize += metrics.density;
				summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
        	summaryLineSpacingMult = 1.25f;
		}
		return summaryLineSpacingMult;
	}

	private static int getSummaryPaddingTop(TextView view) {
		return view.getResources().getDimensionPixelSize(R.dimen.summaryMarginTop);
	}
	
	private static int getSummaryHeight(TextView view, DisplayMetrics metrics) {
		Resources resources = view.getResources();
		int summaryMarginTop = resources.getDimensionPixelSize(R.dimen.summaryMarginTop);
		int headerHeight = resources.getDimensionPixelSize(R.dimen.textSize) + resources.getDimensionPixelSize(R.dimen.marginS);
		// 58% of the screen height, less the top margin and a header made of one text size plus a
		// small margin. A height of 1920 starts from 1113 px.
		return metrics.heightPixels * 58 / 100 - summaryMarginTop - headerHeight; // ratio of summary height
	}

	public static float fitSummaryViewToScreen(TextView summaryView, DisplayMetrics metrics) {
		// fitting to display
		float textWidth = metrics.widthPixels / 20f;
		float lineSpacingMult = 0;
		float summaryHeight = getSummaryHeight(summaryView, metrics);
		float maxTextSize = summaryHeight / 15; // 15 lines theoretical limit
		// When the text size is capped at 1/15 of the summary height, an extra 0.1 is added to the
		// spacing multiplier, so the final value lies between 1.2 and 1.35. A summary height of
		// 700 caps 54 to about 46.7.
		if (textWidth > maxTextSize) {
        	textWidth = maxTextSize;
        	lineSpacingMult = 0.1f;
		}
		summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textWidth);
		// getSummaryLineSpacingMult may itself enlarge the text size that was just set.
		lineSpacingMult += getSummaryLineSpacingMult(summaryView, summaryHeight, metrics);
		Log.d(LOG_TAG, "fitSummaryViewToScreen() mult=" + lineSpacingMult + " textSize=" + summaryView.getTextSize());
		summaryView.setLineSpacing(0, lineSpacingMult); 
		summaryView.setPadding(0, getSummaryPaddingTop(summaryView), 0, 0);
		return lineSpacingMult;
	}
	
    public static String getShareLink(AppSettings settings) {
    	return settings.getShareServer() + "/share/m?" + settings.getCountryCode();
    }

    public static void startAppShareClient(Activity activity, AppSettings settings, Tenant tenant) {
    	String countryCode = settings.getCountryCode();
		String appName = tenant.getName();
    	String subject = tenant.getAppShareTitle();
    	String text = tenant.getAppShareText();
		String body = tenant.getAppShareHtml();
		// Targets matched by "twitter" get this text, built around the "/share/t?" URL; those
		// matched by "facebook" get only the "/share/f?" link.
		String body2 = tenant.getAppShareTwitter(settings.getShareServer() + "/share/t?" + countryCode);
		String link = settings.getShareServer() + "/share/f?" + countryCode;
		String title = activity.getString(R.string.setting_recommend, appName);
		UiUtils.startShareClient(activity, title, subject, text, body, body2, link);
    }

	/**
	 * Mail-capable packages are gathered first, so that plain-text handlers from the same package
	 * get a subject and an HTML-derived body instead of the short text. Each handler that is not
	 * ignored gets its own targeted intent. Entries added at index 0 end up at the front in
	 * reverse order of discovery; other entries are appended.
	 */
	public static void startShareClient(Activity activity, String title, String subject, String text, String body, String body2, String link) {
		PackageManager packageManager = activity.getPackageManager();
    	Set<String> email = new HashSet<String>();
    	List<Intent> prefered = new ArrayList<Intent>();
		Intent intent;

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
			email.add(info.activityInfo.packageName);
		}
		
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
			Log.d(LOG_TAG, "startShareClient() " + info.activityInfo.packageName);
			if (!isIgnoredPackage(info.activityInfo.packageName)) {
				Intent newIntent = new Intent(Intent.ACTION_SEND);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				newIntent.setPackage(info.activityInfo.packageName);
				newIntent.setType("text/plain");
				// The "facebook" and "twitter" checks come before the mail check, so a package
				// matching one of them never gets the mail form.
				if (info.activityInfo.packageName.contains("facebook")) {
					newIntent.putExtra(Intent.EXTRA_TEXT, link);
					prefered.add(0, newIntent);
				} else if (info.activityInfo.packageName.contains("twitter")) {
					newIntent.putExtra(Intent.EXTRA_TEXT, body2);
					prefered.add(0, newIntent);
				} else if (email.contains(info.activityInfo.packageName)) {
					newIntent.setType("message/rfc822");
					newIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					newIntent.putExtra(Intent.EXTRA_TEXT, UiUtils.fromHtml(body));
					prefered.add(0, newIntent);
				} else {
					newIntent.putExtra(Intent.EXTRA_TEXT, text);

					if (isPreferedPackage(info.activityInfo.packageName)) {
						prefered.add(0, newIntent);
					} else {
						prefered.add(newIntent);
					}
				}
			}
		}
        BaseFragmentActivity.continueSession = true;
		if (prefered.isEmpty()) {
	    	// With no usable target, the bare text/plain query intent is started, with no extras.
	    	activity.startActivityForResult(intent, 1565);		    				
		} else {
	        // The first entry becomes the chooser's main intent and is removed, so it is not
	        // listed a second time among the initial intents.
	        Intent chooserIntent = Intent.createChooser(prefered.remove(0), title);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, prefered.toArray(new Parcelable[] {}));
	    	activity.startActivityForResult(chooserIntent, 1565);
		}
	}
	private static boolean isIgnoredPackage(String packageName) {
		for (String s : ignore) {
			// A substring match anywhere in the package name, not a prefix or exact match.
			if (packageName.contains(s)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPreferedPackage(String packageName) {
		for (String s : prefered) {
			if (packageName.contains(s)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A non-default, non-ignored mail app gets a copy of the intent restricted to its package.
	 * Unlike startShareClient, this takes the chooser's main intent from the end of the list.
	 */
	public static void startMailClient(Activity activity, String title, String[] emailAddress, String subject, String contentText) {
		Intent intent = createSendMailIntent(emailAddress, subject, contentText);
		List<Intent> prefered = new ArrayList<Intent>();
        PackageManager packageManager = activity.getPackageManager();
        // Without a default mail app this resolves to the system's chooser, which no entry below
        // matches.
        ResolveInfo defaultInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
    		Log.d(LOG_TAG, "startMailClient() " + info.activityInfo.name);
        	// The default mail app is launched directly, with no chooser and without setting
        	// continueSession.
        	if (defaultInfo != null && info.activityInfo.packageName.equals(defaultInfo.activityInfo.packageName)
        			&& info.activityInfo.name.equals(defaultInfo.activityInfo.name)) {
        		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        		activity.startActivity(intent);
    			return;
        	} else if (!isIgnoredPackage(info.activityInfo.packageName)) {
        		Intent newIntent = createSendMailIntent(emailAddress, subject, contentText);
        		newIntent.setPackage(info.activityInfo.packageName);
        		prefered.add(newIntent);
        	}
        }
        
        BaseFragmentActivity.continueSession = true;
		if (prefered.isEmpty()) {
	        activity.startActivityForResult(intent, 1565);
		} else {
	        Intent chooserIntent = Intent.createChooser(prefered.remove(prefered.size() - 1), title);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, prefered.toArray(new Parcelable[] {}));
	        activity.startActivityForResult(chooserIntent, 1565);        
		}
	}

	private static Intent createSendMailIntent(String[] emailAddress, String subject, String contentText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("message/rfc822");
        // Only non-empty values are attached; the body goes through fromHtml, so it is sent as
        // styled text.
        if (emailAddress != null && emailAddress.length > 0) {
        	intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        }
        if (subject != null && subject.length() > 0) {
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (contentText != null && contentText.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, UiUtils.fromHtml(contentText));
        }
		return intent;
	}


	public static void destroyWebView(WebView webView) {
		if (webView != null) {
			// Loading about:blank and reloading drops the current page before the clients are
			// detached. pauseTimers affects every WebView in the process, not only this one.
			webView.stopLoading();
			
			webView.loadUrl("about:blank");
			webView.reload();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.removeAllViews();
			webView.clearHistory();
			webView.freeMemory();
			webView.pauseTimers();
			webView.destroy();
		}
	}

	public static boolean isOldAndroid() {
		// Below API 14.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isMainThread() {
		// A thread with no Looper gives null here, so it is reported as not the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

}
