/*
 * Builds a ViewPager in code whose adapter inflates each layout in PAGES when the pager asks for
 * it, tints it with the tenant's transparent background colour, wires its close view to this
 * fragment and lines up its labels through TutorialFragment.updateLabelPadding. The pager itself
 * takes the app's background colour, and opening the fragment reports one analytics page view. A
 * tap on any close view calls the activity's onBackPressed, so the tutorial leaves the same way a
 * Back press would.
 */
package com.weltadex.news.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;

/**
 * The tutorial opened from the settings: the tutorial pages side by side, each one closing back to the
 * settings.
 */
public class TutorialPagerFragment extends Fragment implements View.OnClickListener {

    /**
     * The array order is the page order, and each layout needs a view with id close, because
     * instantiateItem sets its listener without a null check.
     */
    private static final int[] PAGES = { R.layout.tutorial_categories, R.layout.tutorial_swipe };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int pageColor = new AppSettings(getActivity()).getTenant().getTransparentBackgroundColor();

        ViewPager pager = new ViewPager(getActivity());
        pager.setBackgroundColor(AppSettings.backgroundColor);
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pagerView, int position) {
                // The view is not attached on inflation so it can be tinted and wired first; the
                // adapter adds it to the pager itself below.
                View page = inflater.inflate(PAGES[position], pagerView, false);
                page.setBackgroundColor(pageColor);
                page.findViewById(R.id.close).setOnClickListener(TutorialPagerFragment.this);
                TutorialFragment.updateLabelPadding(getActivity(), page);
                pagerView.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pagerView, int position, Object object) {
                // Undoes instantiateItem: the key object is the page view, so removing it takes
                // the page out of the pager.
                pagerView.removeView((View) object);
            }
        });

        Analytics.getInstance().otherPages();

        return pager;
    }

    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }
}
