/*
 * Shows a full-screen transparent dialog in which three buttons fly out from a given point (x and
 * y in the arguments) and later collapse or fade away. The opening animation starts on the first
 * pre-draw, once the button positions are known. Tapping a button disables input, plays a grow or
 * shrink fade, dismisses the dialog and reports the button id to the target fragment. Tapping the
 * container, dismiss or cancel plays the opening animation in reverse, then dismisses and reports
 * a cancel. Back cancels directly through onCancel. Results reach the caller only through the
 * target fragment set by show.
 */
package com.weltadex.news.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.ui.ContextMenuLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Create transient popup menu on the activity (screen) with three alternative
 * menu selections.
 *
 */
public class MenuFragment extends DialogFragment implements DialogInterface, View.OnClickListener, View.OnTouchListener {
    
    /**
     * Implemented by the target fragment, which is the only receiver of results. If the target
     * does not implement this interface, clicks and cancels are dropped.
     */
    public static interface MenuFragmentListener {
        public void onMenuCancel();
        public void onMenuClick(int id);
    }
    
    /**
     * Tag for this fragment.
     */
    public static final String TAG = "menu_dialog";
    
    /**
     * Log tag for this class.
     */
    public static final String LOG_TAG = MenuFragment.class.getSimpleName();
    
    // Animation times

    private static final long ANIMATION_DELAY_INCREMENT = 40; // in MS
    private static final long ANIMATION_TIME = 400; // in MS

    /**
     * Array holding the button views so they can be animated one by one.
     */
    private static final int[] BUTTON_IDS = {
        R.id.menu_news, R.id.menu_home, R.id.menu_share };
    
    protected static String ARG_X = "x";
    protected static String ARG_Y = "y";
    /**
     * When true, the news button shows the phone icon instead of the news icon.
     */
    protected static String ARG_TEL = "tel";
    
    private ContextMenuLayout menuContainer;
    
    public MenuFragment() {
        super();
        // Styling for full screen transparent dialog
        setStyle(STYLE_NO_FRAME, R.style.Theme_FullScreen_Transparent);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.menu, container, false);
        
        // Assign container
        menuContainer = view.findViewById(R.id.menu_container);
        
        // Get target position and setup for opening animation
        Bundle args = getArguments();
        final float targetX = args.getFloat(ARG_X);
        final float targetY = args.getFloat(ARG_Y);
        boolean tel = args.getBoolean(ARG_TEL);
        menuContainer.setTargetPosition(targetX, targetY);
        
        // Set listener on container to enable "transparent" touches on dialog
        menuContainer.setOnTouchListener(this);
        
        // Wire up buttons; the news button shows a phone icon for phone numbers
        for (int id : BUTTON_IDS) {
            ImageView btn = view.findViewById(id);
            btn.setOnClickListener(this);
            if (id == R.id.menu_news && tel) {
                btn.setImageResource(R.drawable.ic_menu_phone);
            } else if (id == R.id.menu_news) {
                btn.setImageResource(R.drawable.ic_menu_news);
            }
        }
        
        // Setup appear animation to be played in pretty much first frame
        final ViewTreeObserver observer = menuContainer.getViewTreeObserver();
        // At pre-draw, layout has finished, so getLocationOnScreen returns real positions. The
        // listener removes itself so the opening animation runs only once, and it returns true so
        // the frame is drawn.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                menuContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                setupAnimation(menuContainer, false, targetX, targetY);
                return true;
            }
        });
        
        return view;
    }
    

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog teardown during
        // view destruction from sending a dismiss.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    @Override
    public void dismiss() {
        // Input is disabled first, so a second tap cannot start another animation. The real
        // dismiss happens in super.dismiss when the reverse animation ends, with the buttons
        // collapsing toward coordinate (0, 0).
        setEnabled(false);
        setupAnimation(menuContainer, true, 0, 0);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * super.onCancel is not called; only the listener is told.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back cancels the dialog itself, without the animated close.
        fireMenuCancelListener();
    }
    
    @Override
    public void onClick(View v) {
        if (isMenuButton(v)) {
            setEnabled(false);
            setupClickedAnimation(v.getId());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Only an ACTION_DOWN on the container itself starts the close. The touch coordinates
        // become the point the buttons collapse toward.
        if (v.getId() == R.id.menu_container && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Setup cancellation animation
            setEnabled(false);
            setupAnimation(menuContainer, true, event.getX(), event.getY());
            handled = true;
        }
        return handled;
    }

    private void setEnabled(boolean enabled) {
        // A disabled view no longer passes touches to its OnTouchListener or clicks to its
        // buttons, so input during an animation is ignored.
        menuContainer.setEnabled(enabled);
        for (int id : BUTTON_IDS) {
            menuContainer.findViewById(id).setEnabled(enabled);
        }
    }
    
    private boolean isMenuButton(View v) {
        boolean isMenuButton = false;
        for (int id : BUTTON_IDS) {
            if (v.getId() == id) {
                isMenuButton = true;
                break;
            }
        }
        return isMenuButton;
    }

    private void fireMenuClickListener(int id) {
        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof MenuFragmentListener) {
            ((MenuFragmentListener) fragment).onMenuClick(id);
        }
    }

    private void fireMenuCancelListener() {
        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof MenuFragmentListener) {
            ((MenuFragmentListener) fragment).onMenuCancel();
        }
    }
    
    /**
     * Start opening/closing animation.
     * @param menuContainer
     * @param reverse
     * @param x
     * @param y
     */
    private void setupAnimation(View menuContainer, boolean reverse, float x, float y) {
        
        // The same location array is reused for each button.
        int[] location = new int[2];
        List<Animator> animators = new ArrayList<Animator>();
        int delay = 0;
        Interpolator translateTI;
        Interpolator scaleTI;

        for (int id : BUTTON_IDS) {
            View btn = menuContainer.findViewById(id);
            btn.getLocationOnScreen(location);
            
            // Example: a 60x60 button at screen (100, 200) with a target of (400, 500) gets
            // translations of 270 and 270, which puts its center on the target. The width and
            // height are halved with integer division.
            float translationX = x - location[0] - btn.getWidth() / 2;
            float translationY = y - location[1] - btn.getHeight() / 2;

            // Closing uses accelerate and anticipate, so the buttons pull inward; opening uses
            // decelerate and overshoot. translationY uses the scale interpolator, while the other
            // properties use the translate interpolator.
            if (reverse) {
                translateTI = new AccelerateInterpolator();
                scaleTI = new AnticipateInterpolator();
            } else {
                translateTI = new DecelerateInterpolator();
                scaleTI = new OvershootInterpolator();
            }

            // Keep delayed buttons hidden until their own animation starts
            if (!reverse && delay > 0) {
                animators.add(ObjectAnimator.ofFloat(btn, "alpha", 0.0f, 0.0f));
                ObjectAnimator appear = ObjectAnimator.ofFloat(btn, "alpha", 1.0f, 1.0f);
                appear.setStartDelay(delay);
                animators.add(appear);
            }

            animators.add(floatAnimator(btn, "translationX", translationX,
                    0.0f, translateTI, reverse, delay));
            animators.add(floatAnimator(btn, "translationY", translationY,
                    0.0f, scaleTI, reverse, delay));
            animators.add(floatAnimator(btn, "scaleX", 0.0f, 1.0f, translateTI,
                    reverse, delay));
            animators.add(floatAnimator(btn, "scaleY", 0.0f, 1.0f, translateTI,
                    reverse, delay));
            animators.add(floatAnimator(btn, "rotation", 360.0f, 0.0f, translateTI,
                    reverse, delay));
            // Delays add up to 0, 40 and 80 ms across the three buttons.
            delay += ANIMATION_DELAY_INCREMENT;
        }

        AnimatorSet s = new AnimatorSet();
        s.playTogether(animators);
        // The set's duration applies to each child animator, so each button animates for 400 ms
        // after its own delay.
        s.setDuration(ANIMATION_TIME);
        if (reverse) {
            s.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Finally dismiss the dialog
                    try {
                        MenuFragment.super.dismiss();
                    } catch (Exception e) {
                        // Ignored, dialog may no longer be attached
                    }
                    fireMenuCancelListener();
                }
            });
        }
        s.start();
    }
    
    private void setupClickedAnimation(final int clicked) {
        List<Animator> animators = new ArrayList<Animator>();
        for (int id : BUTTON_IDS) {
            View btn = menuContainer.findViewById(id);
            
            animators.add(ObjectAnimator.ofFloat(btn, "alpha", 1.0f, 0.0f));
            // The clicked button grows to 3 times its size while the others shrink to 0.1; all of
            // them fade to transparent.
            float size = (id == clicked) ? 3f : 0.1f;
            animators.add(ObjectAnimator.ofFloat(btn, "scaleX", 1.0f, size));
            animators.add(ObjectAnimator.ofFloat(btn, "scaleY", 1.0f, size));
        }
        
        AnimatorSet s = new AnimatorSet();
        s.playTogether(animators);
        s.setDuration(ANIMATION_TIME);
        s.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The dialog is dismissed before the id is reported, so the listener runs with the
                // menu already gone.
                MenuFragment.super.dismiss();
                fireMenuClickListener(clicked);
            }
        });
        s.start();
    }
    
    /**
     * Create float animation for certain object and it's attribute.
     * 
     * @param object
     * @param attr
     * @param from
     * @param to
     * @param ti
     * @param reverse
     * @param startDelay
     * @return
     */
    private static ObjectAnimator floatAnimator(Object object, String attr, float from, float to, Interpolator ti, boolean reverse, long startDelay) {
        // In reverse the from and to values are swapped, so the same arguments describe both
        // opening and closing. The start delay is kept in both directions.
        ObjectAnimator anim = ObjectAnimator.ofFloat(object, attr, 
                (reverse) ? to : from, (reverse) ? from : to);
        anim.setInterpolator(ti);
        anim.setStartDelay(startDelay);
        return anim;
    }
    
    /**
     * The type bound makes the compiler require the listener to be a Fragment that also implements
     * MenuFragmentListener.
     */
    public static <T extends Fragment & MenuFragmentListener> void show(
            FragmentActivity activity, float x, float y, boolean telNumber, T listener) {
        // Counted before the try block, so the menu is counted even if showing it fails.
        Analytics.getInstance().showMenu();
        
        try {
            // Show menu dialog
            MenuFragment fragment = new MenuFragment();
            Bundle args = new Bundle();
            args.putFloat(ARG_X, x);
            args.putFloat(ARG_Y, y);
            args.putBoolean(ARG_TEL, telNumber);
            fragment.setArguments(args);
            fragment.setCancelable(true);
            // The listener becomes the target fragment, with request code 0; the fire methods
            // deliver results to it.
            fragment.setTargetFragment(listener, 0);
            // show can throw IllegalStateException, for example after the activity has saved its
            // state. In that case the menu is simply not shown.
            fragment.show(activity.getSupportFragmentManager(), TAG);
            
            
        } catch (IllegalStateException ex) {
            // Don't care, menu is probably not important
        }
    }

}
