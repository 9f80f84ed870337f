/*
 * Runs the animated switch between a view on the home screen and a search input, then reports the
 * entered text through OnSearchListener. forward takes a snapshot of the given view into the front
 * image, then moves and squashes that image toward the header. It then fades in the input and
 * forces the keyboard open. backward1 hides the keyboard and fades the input out, then animates
 * the image back and restores the view. Each stage starts the next from an animation end callback,
 * and old Android versions call the stages directly with no snapshot or animation. The view, y0,
 * y1 and scaleY set by forward are reused by the backward steps, so forward must run first.
 */
package com.weltadex.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aphidmobile.flip.GrabIt;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.AutoCompleteController;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.adapter.PlacesAutoCompleteAdapter;
import com.weltadex.news.view.fragment.SimpleDialogFragment;
import com.weltadex.news.view.ui.SearchTextView;

public class HomeInput implements SearchTextView.OnBackKeyListener {
    public static String LOG_TAG = SearchTextView.class.getSimpleName();

    private FragmentActivity activity;
    private OnSearchListener searchListener;
    private ImageView front;
    private RelativeLayout inputContainer;
    private TextView inputTitle;
    private SearchTextView input;

    private View view;
    private InputMethodManager inputMethodManager;
    /**
     * Top of the view plus its parent's top: the front image starts here and returns here.
     */
    private float y0;
    /**
     * translationY of the front image while the input is shown.
     */
    private float y1;
    /**
     * Vertical scale of the front image while the input is shown.
     */
    private float scaleY;
		private AutoCompleteController autoComplete;
    /**
     * Looks up the views and configures the input once; listeners that depend on the mode are
     * replaced on each forward call.
     */
    public HomeInput(FragmentActivity activity, View rootView, OnSearchListener searchListener) {
        this.activity = activity;
        this.searchListener = searchListener;

        front = rootView.findViewById(R.id.front);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputContainer = rootView.findViewById(R.id.inputContainer);
        inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the container cancels the input without reporting a search.
                if (v.getId() != R.id.input) {
                    backward1(true, null, null);
                }
            }
        });
        inputTitle = rootView.findViewById(R.id.inputTitle);

        input = rootView.findViewById(R.id.input);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setFocusableInTouchMode(true);
        input.setOnBackKeyListener(this);
        // Suggestions may start after a single typed character.
        input.setThreshold(1);
				// The controller sees every text change; forward decides whether it is attached to
				// the input.
				autoComplete = new AutoCompleteController(activity);
				input.addTextChangedListener(autoComplete);
    }

    /**
     * Measures the input at most deviceWidth wide with no height limit and returns that height,
     * which forward uses to size the squashed snapshot.
     */
    private float getInputHeight(int deviceWidth) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        input.measure(widthMeasureSpec, heightMeasureSpec);
        return input.getMeasuredHeight();
    }

    public void forward(View view, final boolean local) {
        this.view = view;

				AppSettings appSettings = new AppSettings(activity);
				// split takes a regex, so the bar is escaped; a value such as Sports|Weather
				// yields two categories, which are matched against typed text and shown as
				// suggestions in local mode.
				final String localCategories[] = appSettings.getLocalCategories().split("\\|");
				
        // On old Android no snapshot is taken and the view stays visible, since those versions
        // skip the animations.
        if (!UiUtils.isOldAndroid()) {
            Bitmap b = GrabIt.takeScreenshot(view, Bitmap.Config.ARGB_8888);
            front.setImageBitmap(b);
            view.setVisibility(View.INVISIBLE);
        }

        // Only the direct parent's top is added, so y0 is measured from the grandparent.
        y0 = view.getTop();
        if (view.getParent() instanceof View) {
            y0 += ((View)view.getParent()).getTop();
        }
        float margin = view.getResources().getDimension(R.dimen.marginS);
        // Example: margin 8, input height 48 and view height 200 give (8 + 96) / 200 = 0.52, so
        // the snapshot shrinks to two input heights plus a margin.
        scaleY = (margin + 2 * getInputHeight(view.getWidth())) / view.getHeight();
        // Example: header height 56, margin 8 and text size 14 give y1 = 34.
        y1 = view.getResources().getDimension(R.dimen.headerHeight) - margin - view.getResources().getDimension(R.dimen.textSize);

        // Clears text left from an earlier session; the action listener is replaced each time
        // because it captures the current local flag and categories.
        input.setText("");
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean processed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A null event or a non-down action means an IME action or a key release, so
                    // Enter is handled once, on release.
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    	if (local) {
                            // Case is ignored on both sides, but backward1 receives the category
                            // as spelled in settings, not as typed.
                            String text = v.getText().toString().toLowerCase();
                            for(int i = 0; i < localCategories.length; i++) {
                            	if (localCategories[i].toLowerCase().equals(text)) {
                            		// The listener is removed before the exit animation so a
                            		// repeated action cannot start a second backward transition.
                            		input.setOnEditorActionListener(null);
                            		backward1(false, null,  localCategories[i]);
                            		processed = true;
                            		break;
                            	}
                            }
                            // No category matched, so the input stays open behind a dialog naming
                            // the typed text.
                            if (!processed) {
                            	String message = activity.getString(R.string.local_unknown, v.getText().toString());
                            	SimpleDialogFragment.show(activity, null, message);
                            }
                        } else {
                            String text = v.getText().toString();
                            // At least three characters are required: ab shows a dialog, abc
                            // starts the search.
                            if (text.length() > 2) {
                            	input.setOnEditorActionListener(null);
                            	backward1(false, text, null);
                            	processed = true;
                            } else {
                            	SimpleDialogFragment.show(activity, 0, R.string.search_enter_more);
                            }
                        }
                    } else {
                        // consume the key down event, act on key up
                        processed = true;
                    }
                }
                // Returning false for other actions leaves them to the input's default handling.
                return processed;
            }
        });

        Tenant tenant = appSettings.getTenant();
        if (local) {
            inputTitle.setText(tenant.getString(R.string.local_title, R.string.local_titleFormal));

            // Local mode offers the category list as suggestions and detaches the controller from
            // the input.
            final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(activity, R.layout.dropdown_item, R.id.item, localCategories);
            input.setAdapter(adapter);
            input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// An item click counts as a choice only while the adapter reports
								// its dropdown active.
								if (adapter.isDropDownActive()) {
									backward1(false, null, input.getText().toString());
								}
							}
						});
            
            autoComplete.setAutoCompleteTextView(null);
        } else {
            if (tenant.isOneSearch()) {
                inputTitle.setText(tenant.getString(R.string.search_title_adhoc, R.string.search_title_adhocFormal));
            } else {
                inputTitle.setText(tenant.getString(R.string.search_title, R.string.search_titleFormal));
            }

            // Search mode removes any category adapter left from local mode and hands the input to
            // the controller; picking an item searches its text at once.
            input.setAdapter(null);
            input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								backward1(false, input.getText().toString(), null);
							}
						});
            
            autoComplete.setAutoCompleteTextView(input);
        }
        forward1();
    }
    
    /**
     * Hides the input and raises the snapshot above it, then moves it from y0 to y1 while scaling
     * to scaleY over 400 ms before onForward2.
     */
    private void forward1() {
        if (UiUtils.isOldAndroid()) {
            onForward2();
        } else {
            input.setVisibility(View.INVISIBLE);
            front.setVisibility(View.VISIBLE);
            front.bringToFront();

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(front, "translationY", y0, y1),
                ObjectAnimator.ofFloat(front, "scaleY", 1, scaleY));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onForward2();
                }
            });
            animatorSet.setDuration(400);
            animatorSet.start();
        }
    }
    
    /**
     * Shows the input, forces the keyboard and focuses the input; newer versions then dim the
     * snapshot to 0.4 alpha while the input and title fade in over 500 ms.
     */
    private void onForward2() {
				inputContainer.setVisibility(View.VISIBLE);
        input.setVisibility(View.VISIBLE);
        inputTitle.setVisibility(View.VISIBLE);
        inputMethodManager.toggleSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        input.requestFocus();

        if (UiUtils.isOldAndroid()) {
            input.bringToFront();
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(front, "alpha", 1, 0.4f),
                ObjectAnimator.ofFloat(input, "alpha", 0, 1),
                ObjectAnimator.ofFloat(inputTitle, "alpha", 0, 1));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onForwardEnd();
                }
            });
            animatorSet.setDuration(500);
            animatorSet.start();
        }
    }
    
    private void onForwardEnd() {
        // The snapshot is hidden next, leaving the input on top with nothing drawn over it.
        input.bringToFront();
        front.setVisibility(View.GONE);
    }

    /**
     * Starts closing. When isCancel is true the listener is skipped; otherwise the callers here
     * pass exactly one of search and local as non-null.
     */
    private void backward1(final boolean isCancel, final String search, final String local) {
        // mask keyboard
        inputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);

        if (UiUtils.isOldAndroid()) {
            backward2(isCancel, search, local);
        } else {
            // The snapshot reappears and fades to full opacity while the input and title fade out
            // over 500 ms.
            front.setVisibility(View.VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(front, "alpha", 0, 1),
                ObjectAnimator.ofFloat(input, "alpha", 1, 0),
                ObjectAnimator.ofFloat(inputTitle, "alpha", 1, 0));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    backward2(isCancel, search, local);
                }
            });
            animatorSet.setDuration(500);
            animatorSet.start();
        }
    }

    /**
     * Hides the input views, then moves the snapshot back from y1 to y0 and to scale 1 over 400
     * ms; the listener hears the result only after that, and only when not cancelled.
     */
    private void backward2(final boolean isCancel, final String search, final String local) {
				inputContainer.setVisibility(View.GONE);
        input.setVisibility(View.GONE);
        inputTitle.setVisibility(View.GONE);

        if (UiUtils.isOldAndroid()) {
            // Old versions report at once and skip onBackwardEnd, since their view was never
            // hidden.
            if (!isCancel) {
                searchListener.onSearchChanged(search, local);
            }
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(front, "translationY", y1, y0),
                ObjectAnimator.ofFloat(front, "scaleY", scaleY, 1));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isCancel) {
                        searchListener.onSearchChanged(search, local);
                    }
                    onBackwardEnd();
                }
            });
            animatorSet.setDuration(400);
            animatorSet.start();
        }
    }
    
    /**
     * Swaps the snapshot for the live view again.
     */
    private void onBackwardEnd() {
        front.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A back press on the input closes it through backward1 without reporting a search.
     */
    @Override
    public void onBackKeyPreIme() {
        backward1(true, null, null);
    }
    
    /**
     * Receives either a search text or a local category, with the other one null.
     */
    public interface OnSearchListener {
        void onSearchChanged(String search, String local);
    }
}
