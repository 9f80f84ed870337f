/*
 * Inserts visible hyphens into summary text so that it wraps more tightly at the summary font and
 * screen width, and reports the resulting line count. The constructor measures the usable width,
 * which is the screen width minus two margins, and the paint of a summary TextView. It derives
 * minSpace from the width of " xx-". hyphenate lays the text out with a StaticLayout. For each
 * line but the last that leaves more than minSpace free, it tries to split the first word of the
 * next line. German uses its own table, and every other language shares the English one; each
 * table is loaded on first use. Text containing "<br" gets a line count but no hyphens.
 */
package com.weltadex.news.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.weltadex.news.R;

import java.io.IOException;
import java.io.InputStream;

import net.davidashen.text.Hyphenator;
import net.davidashen.util.ErrorHandler;

public class HyphenatorFacade {
    private static final String LOG_TAG = HyphenatorFacade.class.getSimpleName();
    /**
     * Hyphenator diagnostics are routed to Log; if loading the raw table throws, the error is
     * logged and the hyphenator is returned anyway.
     */
    private static Hyphenator createHyphenator(Resources resources, int resId) {
        Hyphenator hyphenator = new Hyphenator();
        hyphenator.setErrorHandler(new ErrorHandler() {
            @Override public void debug(String guard, String s) {
                Log.d(LOG_TAG, s);
            }

            @Override public void info(String s) {
                Log.i(LOG_TAG, s);
            }

            @Override public void warning(String s) {
                Log.w(LOG_TAG, s);
            }

            @Override public void error(String s) {
                Log.e(LOG_TAG, s);
            }

            @Override public void exception(String s, Exception e) {
                Log.e(LOG_TAG, s, e);
            }
        });

        InputStream in = resources.openRawResource(resId);
        try {
            hyphenator.loadTable(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "loadTable() failed!", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close failed!", e);
                }
            }
        }

        return hyphenator;
    }

    private final Resources resources;

    private static TextPaint createTextPaint(Context context, DisplayMetrics displayMetrics) {
        // The TextView is set up the way summary views are, so its paint carries the typeface and
        // text size that the layout measurements depend on.
        TextView v = new TextView(context);
        v.setTypeface(FontUtils.getNormal(context));
        UiUtils.fitSummaryViewToScreen(v, displayMetrics);
        return v.getPaint();
    }

    // de
    private Hyphenator hyphenatorDe;
    // en: used for everything but de
    private Hyphenator hyphenatorOther;
    private final TextPaint textPaint;
    private final int width;
    private final int minSpace; // if there is more space than this at the end of a line, try to hyphenate the first following word

    HyphenatorFacade(Context context, String defaultLanguage) {
        DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics(context);
        resources = context.getResources();
        // The default language's table is loaded now, so the first hyphenate call for that
        // language does not have to load it.
        getHyphenator(defaultLanguage); 
        textPaint = createTextPaint(context, displayMetrics);
        // A 1080-pixel screen with a 16-pixel margin gives 1080 - 32 = 1048 pixels of layout
        // width.
        width = displayMetrics.widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin) * 2;
        Log.d(LOG_TAG, "width=" + width);

        Rect bounds = new Rect();
        // minSpace is the width of a space, two letters and a hyphen, the least a line must spare
        // before a split is attempted.
        textPaint.getTextBounds(" xx-", 0, 4, bounds);
        minSpace = bounds.width();
    }

    private Hyphenator getHyphenator(String language) {
        Hyphenator result = null;
        // Any language other than "de", including null, uses the English table.
        if ("de".equals(language)) {
            if (hyphenatorDe == null) {
                Log.d(LOG_TAG, "create new 'de' Hyphenator instance");
                hyphenatorDe = createHyphenator(resources, R.raw.dehyphx);
            }
            result = hyphenatorDe;
        }
        else {
            if (hyphenatorOther == null) {
                Log.d(LOG_TAG, "create new 'en' Hyphenator instance");
                hyphenatorOther = createHyphenator(resources, R.raw.hyphen);
            }
            result = hyphenatorOther;
        }
        return result;
    }

    public static class HyphenatorResult {
        public String text;
        public int lines;
    }

    HyphenatorResult hyphenate(String language, String text) {
        Hyphenator hyphenator = getHyphenator(language);

        // xxx: This is a hack.
        // Find a better way.
        StringBuffer textEx = new StringBuffer(text);
        Layout layout = createWorkingLayout(textEx.toString());

        if (text.indexOf("<br") >= 0) {
            // doesn't work with text with embedded html, displayes broken word completion
            // <br/>
        }
        else {
            int offset = 0;
            int currentLength = textEx.length();

            // The last line is never examined because no word follows it, and the loop also stops
            // once offset reaches the end of the text.
            for (int line = 0; offset < currentLength && line < layout.getLineCount() - 1; line++) {
                // With width 1048, a line drawn 900 pixels wide leaves space 148, and if minSpace
                // is 40 the next line's first word is tried.
                int space = width - (int)layout.getLineWidth(line);
                if (space > minSpace) {
                    // offset moves to the first non-blank character of the next line. wordEnd
                    // lies just past that word's run of letters, and only words of five or more
                    // letters are tried.
                    offset = layout.getLineEnd(line);
                    while (offset < currentLength && Character.isWhitespace(textEx.charAt(offset))) {
                        offset++;
                    }
                    int wordEnd = offset;
                    while (wordEnd < currentLength && Character.isLetter(textEx.charAt(wordEnd))) {
                        wordEnd++;
                    }
                    // More than 4 means at least five letters, so "Regierung" (9) qualifies and
                    // "Haus" (4) does not; a word starting with a digit or punctuation gives
                    // length 0 and is skipped.
                    if ((wordEnd - offset) > 4) {
                        layout = hyphenate(hyphenator, textEx, offset, wordEnd, layout, line, space);
                        // A successful split adds two characters, so the bound is refreshed before
                        // the next line.
                        currentLength = textEx.length();
                    }
                }
            }
        }

        HyphenatorResult result = new HyphenatorResult();
        result.text  = textEx.toString();
        result.lines = layout.getLineCount();
        return result;
    }
    
    /**
     * Tries break points from the last to the first, so the longest prefix that fits is tried
     * first. A point is kept only if the new layout leaves part of the word on the earlier line.
     * Returns that new layout, or the unchanged one when no point works.
     */
    private Layout hyphenate(Hyphenator hyphenator, StringBuffer textEx, int offset, int wordEnd, Layout layout, int line, int space)
    {
        Rect r = new Rect();
        String word = textEx.substring(offset, wordEnd);
        // The returned string marks break points with soft hyphens, U+00AD, which the loop below
        // counts and searches.
        final String hyphenated = hyphenator.hyphenate(word, 2, 2);
        int hypCount = getHyphenCount(hyphenated);

        int p = hyphenated.length();
        while (hypCount > 0) {
            hypCount--;
            // search one hyphen backwards
            p = hyphenated.lastIndexOf('\u00AD', p - 1);
            if (p < 0) {
                continue;
            }
            // The prefix is measured up to and including the soft hyphen, which approximates the
            // width of the visible hyphen that will be drawn.
            textPaint.getTextBounds(hyphenated, 0, p + 1, r);
            if (r.width() < space) {
                // The zero-width space lets the line break after the hyphen, which the platform's
                // line breaker no longer does after a plain "-".
                textEx.insert(offset + p - hypCount, "-\u200B");
                Layout newLayout = createWorkingLayout(textEx.toString());
                // The split counts only if the line still ends after offset, meaning the fragment
                // stayed on this line; otherwise the two inserted characters are removed and a
                // shorter prefix is tried.
                if (newLayout.getLineEnd(line) > offset) {
                    return newLayout;
                }
                else {
                    textEx.delete(offset + p - hypCount, offset + p - hypCount + 2);
                }
            }
        }

        return layout;
    }

    /**
     * The text is parsed as HTML before layout, so tags and entities are measured as rendered;
     * line spacing is 1x with no extra and no font padding.
     */
    private Layout createWorkingLayout(String text) {
        return new StaticLayout(
                    Html.fromHtml(text), textPaint,
                    width, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
    }

    private int getHyphenCount(String text) {
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00AD') {
                result++;
            }
        }
        return result;
    }
}
