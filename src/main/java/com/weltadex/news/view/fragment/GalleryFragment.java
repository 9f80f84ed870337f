/*
 * Hosts a ViewPager whose pages are built by GalleryPageAdapter from the gallery string passed in
 * the arguments. It reports the gallery view once when the fragment is created and reports each
 * selected page index to Analytics as the user pages through.
 */
package com.weltadex.news.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.adapter.GalleryPageAdapter;

/**
 * Initialize pager adapter which will handle creation of single gallery pages.
 * 
 */
public class GalleryFragment extends Fragment {

    // ================================================================== //
    // Public constants
    
    public static String ARG_GALLERY = "gallery";
    
    
    // ================================================================== //
    // Private class variables
    
    private GalleryPageAdapter pagerAdapter;


    // ================================================================== //
    // Constructors

    public GalleryFragment() {
        super();
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Tracked in onCreate, so it is counted once per fragment instance rather than each time
        // the view is recreated.
        Analytics.getInstance().trackView(Analytics.VIEWTYPE.GALLERY, getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ARG_GALLERY must be present in the arguments. Pages are managed by this fragment's child
        // FragmentManager.
        pagerAdapter = new GalleryPageAdapter(getActivity(),
                getChildFragmentManager(), getArguments().getString(ARG_GALLERY));
        
        View view = inflater.inflate(R.layout.gallery, container, false);
        ViewPager pager = view.findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        // Only page selection is reported; the scroll callbacks are intentionally empty.
        // setOnPageChangeListener replaces any listener that was set earlier.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Analytics.getInstance().readPage(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        
        return view;
    }
}
