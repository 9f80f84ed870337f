/*
 * Shows a full-screen, untitled, cancelable dialog whose content layout is passed in as a layout
 * id and tinted with the tenant's transparent background color. Closing is reported once to an
 * optional DialogInterface listener: the close button passes its view id, clears the listener and
 * dismisses, while any other teardown reaches onDestroyView, which reports 0 if the listener is
 * still set. An optional swipe listener, given only through show, receives every touch on the
 * dialog's root view through a SwipeDetector.
 */
package com.weltadex.news.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltadex.news.R;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.SwipeDetector;
import com.weltadex.news.view.SwipeGestureListener;

/**
 * Dialog implementation of tutorial.
 *
 */
public class TutorialDialogFragment extends DialogFragment implements DialogInterface {

    public static String LOG_TAG = TutorialDialogFragment.class.getSimpleName();
    /**
     * Fragment-manager tag under which show adds the dialog.
     */
    public static String TAG = "tutorial_dialog";
    /**
     * Bundle key for the layout id, so the layout survives fragment recreation.
     */
    protected static String ARG_LAYOUTID = "layoutId";

    /**
     * Set means the close has not been reported yet; cleared after the close button reports it so
     * it fires only once.
     */
    private OnClickListener onCloseListener;
    private SwipeDetector swipeDetector;
    private SwipeGestureListener swipeGestureListener;


    public static DialogFragment show(FragmentActivity activity, int layoutId) {
        return show(activity, layoutId, null);
    }

    /**
     * The swipe listener is stored in a field, not in the arguments bundle, so a fragment rebuilt
     * by the framework starts without it.
     */
    public static DialogFragment show(FragmentActivity activity, int layoutId, SwipeGestureListener swipeGestureListener) {

        Bundle args= new Bundle();
        args.putInt(ARG_LAYOUTID, layoutId);

        TutorialDialogFragment fragment= new TutorialDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(true);
        fragment.swipeGestureListener= swipeGestureListener;
        fragment.show(activity.getSupportFragmentManager(), TAG);

        return fragment;
    }

    public TutorialDialogFragment() {
        // Style is fixed in the constructor so it applies before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.DialogFullscreen);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Expects the arguments set by show; the layout must contain a view with id close.
        int layoutId= getArguments().getInt(ARG_LAYOUTID);
        Tenant tenant = new AppSettings(getActivity()).getTenant();

        View view= inflater.inflate(layoutId, container);
        view.setBackgroundColor(tenant.getTransparentBackgroundColor());

        View close= view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View v) {

                if (onCloseListener != null) {

                    onCloseListener.onClick(TutorialDialogFragment.this, v.getId());
                    // Cleared so onDestroyView does not report the close a second time with id 0.
                    onCloseListener= null;
                }

                dismiss();
            }
        });

        if (swipeGestureListener != null) {

            swipeDetector= new SwipeDetector(getActivity(), swipeGestureListener);
            // Returning true consumes every touch on the root view after the detector sees it.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    swipeDetector.onTouch(v, event);
                    return true;
                }
            });
        }

        TutorialFragment.updateLabelPadding(getActivity(), view);
        return view;
    }

    public OnClickListener getOnCloseListener() {
        return onCloseListener;
    }

    public void setOnCloseListener(OnClickListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    public void onDestroyView() {

        // For a retained instance the dialog's dismiss message is cleared, so tearing the view
        // down does not send the dialog's dismiss callback.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();

        // This is reached only when the close button was not used, for example after a back press.
        // The listener then gets 0 instead of the button id. A configuration change only rebuilds
        // the view, so the dialog has not closed.
        if (onCloseListener != null && !getActivity().isChangingConfigurations()) {
            onCloseListener.onClick(this, 0);
        }
    }

    @Override
    public void cancel() {
        // The DialogInterface cancel simply dismisses; no separate cancel path exists.
        dismiss();
    }
}
