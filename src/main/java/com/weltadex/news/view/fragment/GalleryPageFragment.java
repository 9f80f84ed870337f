/*
 * Builds one gallery page: an image loaded by URL through BitmapLru's loader into a
 * SensorImageView, plus a caption, an author line and a page number, all read from the arguments
 * that instantiate fills in. Tapping the caption toggles it between 2 and 20 lines. Tapping
 * elsewhere flips the shared "gallery small" setting and either animates this page or asks the
 * attached pager adapter to refresh. Swiping up or pressing close goes back. The image view
 * follows the fragment's onResume and onPause, and each resume reapplies the stored size setting.
 */
package com.weltadex.news.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.model.Image;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.SwipeDetector;
import com.weltadex.news.view.SwipeGestureListener;
import com.weltadex.news.view.ui.SensorImageView;

/**
 * Single gallery page showing an image with its text, author and page number.
 * 
 */
public class GalleryPageFragment extends Fragment implements View.OnClickListener, SwipeGestureListener {
    
    // ================================================================== //
    // Protected constants
    
    protected static String ARG_IMAGE = "image";
    protected static String ARG_TEXT = "text";
    protected static String ARG_IMGAUTHOR = "imgauthor";
    protected static String ARG_PAGENUM = "pagenum";
    protected static String ARG_POSITION = "position";
    
    
    // ================================================================== //
    // Class variables
    
    private AppSettings appSettings;
    private SensorImageView imageView;
    private TextView textView;
    /**
     * 2 lines when collapsed, 10 when the gallery is small (set by updateTextView), and 20 when
     * expanded by a caption tap.
     */
    private int maxLines = 2;
    private FragmentStatePagerAdapter adapter;
    private View view;

    
    // ================================================================== //
    // Factory methods
    
    /**
     * Instantiate fragment for certain image.
     * 
     * @param image
     * @param pagenum
     * @param position
     * @return
     */
    public static GalleryPageFragment instantiate(Image image, String pagenum, int position) {
        // Only strings and the position are stored, so the page can be rebuilt from its arguments
        // when the pager recreates it.
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE, image.getImage());
        args.putString(ARG_TEXT, image.getText());
        // A null or empty author is stored as an empty string; any other author is trimmed, so the
        // author view receives plain text.
        if (TextUtils.isEmpty(image.getImgauthor())) {
            args.putString(ARG_IMGAUTHOR, "");
        } else {
            args.putString(ARG_IMGAUTHOR, image.getImgauthor().trim());
        }
        args.putString(ARG_PAGENUM, pagenum);
        args.putInt(ARG_POSITION, position);
        GalleryPageFragment instance = new GalleryPageFragment();
        instance.setArguments(args);
        return instance;
    }
    
    
    // ================================================================== //
    // Constructors

    public GalleryPageFragment() {
        super();
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Created in onCreateView, so onResume and onClick depend on the view having been created
        // first.
        appSettings = new AppSettings(getActivity());
        
        view = inflater.inflate(R.layout.gallery_page, container, false);
        imageView = view.findViewById(R.id.image);
        imageView.setImageUrl(getArguments().getString(ARG_IMAGE),
                BitmapLru.getImageLoader(getActivity()),
                view.findViewById(R.id.progressBar));
        
        TextView imgauthor = FontUtils.findNormalTextView(view, R.id.imgauthor);
        imgauthor.setText(getArguments().getString(ARG_IMGAUTHOR));
        TextView page = FontUtils.findNormalTextView(view, R.id.page);
        page.setText(getArguments().getString(ARG_PAGENUM));
        textView = FontUtils.findNormalTextView(view, R.id.text);
        textView.setText(UiUtils.fromHtml(getArguments().getString(ARG_TEXT)));
        textView.setOnClickListener(this);
        
        View closeButton = view.findViewById(R.id.close);
        
        imageView.inheritPadding(imgauthor, page, textView, closeButton);
        
        closeButton.setOnClickListener(this);
        
        // Touches on the page go to SwipeDetector, which calls back onSwipeUp and onSwipeDown. The
        // root click listener makes taps outside the caption and the close button toggle the
        // gallery size.
        view.setOnTouchListener(new SwipeDetector(getActivity(), this));
        view.setOnClickListener(this);
        return view;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The setting is read again on each resume, so a page that was off screen when the size
        // was toggled picks up the current value.
        imageView.setScalingSmall(appSettings.isGallerySmall());
        imageView.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        imageView.onPause();
    }
    
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            getActivity().onBackPressed();
            
        } else if (v.getId() == R.id.text) {
            // Example: a tap takes 2 to 20 and 20 back to 2. A value of 10 left by updateTextView
            // also becomes 20 on the next tap.
            if (maxLines == 20) {
                maxLines = 2;
            } else {
                maxLines = 20;
            }
            textView.setMaxLines(maxLines);
            
        } else {
            // The new size is stored in AppSettings, so every page reads the same value.
            boolean newIsSmall = !appSettings.isGallerySmall();
            appSettings.setGallerySmall(newIsSmall);
            
            // With no adapter attached, this page animates itself. Otherwise the refresh is left
            // to the adapter through notifyDataSetChanged.
            if (adapter == null) {
                update(newIsSmall);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    
    
    @Override
    public void onSwipeUp() {
        getActivity().onBackPressed();
    }
    
    
    @Override
    public void onSwipeDown() {
    }


    /**
     * Reapplies the stored gallery size to the image and the caption.
     */
    public void update() {
        update(appSettings.isGallerySmall());
    }
    
    
    private void update(boolean isSmall) {
        imageView.startScalingAnimation(isSmall);
        updateTextView(isSmall);
    }
    
    private void updateTextView(boolean isSmall) {
        // A small gallery shows 10 caption lines; a large one shows 2.
        maxLines = (isSmall) ? 10 : 2;
        textView.setMaxLines(maxLines);
    }
    
    
    // ================================================================== //
    // Getters and Setters
    
    public PagerAdapter getAdapter() {
        return adapter;
    }
    
    
    public void setAdapter(FragmentStatePagerAdapter adapter) {
        this.adapter = adapter;
    }

}
