/*
 * Catches Back in onKeyPreIme, before the input method can use it to hide the keyboard, and hands
 * it to a listener when one is set. Both the down and up events are consumed, but the listener
 * runs only on the up event, so one press calls it exactly once. With no listener, Back goes to
 * the normal handling.
 */
package com.weltadex.news.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * Search field that reports Back before the keyboard takes it, so Back closes the search overlay.
 */
public class SearchTextView extends AutoCompleteTextView {

    private OnBackKeyListener onBackKeyListener;

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
        this.onBackKeyListener = onBackKeyListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackKeyListener.onBackKeyPreIme();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnBackKeyListener {
        void onBackKeyPreIme();
    }
}
