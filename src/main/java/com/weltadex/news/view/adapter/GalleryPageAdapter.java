/*
 * Pages through a gallery passed in as a JSON array of Image objects, building one
 * GalleryPageFragment per position with a numbered summary line. The constructor parses the JSON,
 * starts an analytics reader sized to the image count and records page 0 as read.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.weltadex.news.R;
import com.weltadex.news.model.Image;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.fragment.GalleryPageFragment;

import java.lang.reflect.Type;
import java.util.List;

public class GalleryPageAdapter extends FragmentStatePagerAdapter {
    private Context context;

    private List<Image> images;

    public GalleryPageAdapter(Context context, FragmentManager fm, String gallery) {
        super(fm);

        this.context = context;

        Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<List<Image>>() {}.getType();
        // gallery must parse to a list, since images.size() below is called on the result.
        images = gson.fromJson(gallery, listType);

        Analytics.getInstance().initReader("Swipe", images.size());

        // track first foto as read
        Analytics.getInstance().readPage(0);
    }

    @Override
    public GalleryPageFragment getItem(int position) {
        // Positions are zero-based, so the summary uses position + 1; e.g. position 0 of 5 images
        // is shown as 1 of 5 through summary_num.
        String summary = String.format(context.getResources().getString(R.string.summary_num), position + 1, getCount());

        GalleryPageFragment fragment = GalleryPageFragment.instantiate(images.get(position), summary, position);
        fragment.setAdapter(this);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof GalleryPageFragment) {
            GalleryPageFragment fragment = (GalleryPageFragment) object;

            // Every fragment the pager asks about is refreshed in place; the superclass result
            // keeps it at its position rather than recreating it.
            fragment.update();
        }

        return super.getItemPosition(object);
    }    
    
    @Override
    public int getCount() {
        return images.size();
    }
}
