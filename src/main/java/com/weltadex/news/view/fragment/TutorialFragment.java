package com.weltadex.news.view.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltadex.news.R;

/**
 * Tutorial page.
 */
public class TutorialFragment extends Fragment {

    /**
     * Indents every label of a tutorial layout by the width of the category name column, so the
     * labels line up with the content of the home rows.
     */
    public static void updateLabelPadding(FragmentActivity activity, View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                updateLabelPadding(activity, ((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getId() != R.id.close) {
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.categoryNameHeight);
            view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }
}
