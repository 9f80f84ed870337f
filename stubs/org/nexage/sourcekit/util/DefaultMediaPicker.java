// Replacement for the Nexage SourceKit VAST library: picks the playable media file whose size is closest to the screen's.
package org.nexage.sourcekit.util;

import android.content.Context;
import android.util.DisplayMetrics;

import org.nexage.sourcekit.vast.processor.VASTMediaPicker;
import org.w3c.dom.Element;

import java.util.List;

public class DefaultMediaPicker implements VASTMediaPicker {

    private final long screenArea;

    public DefaultMediaPicker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public Element pickVideo(List<Element> mediaFiles) {
        Element best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Element mediaFile : mediaFiles) {
            if (!mediaFile.getAttribute("type").trim().matches("(?i)video/(mp4|3gpp|webm)") || mediaFile.getTextContent().trim().length() == 0)
                continue;
            long diff = Math.abs((long) number(mediaFile.getAttribute("width")) * number(mediaFile.getAttribute("height")) - screenArea);
            if (diff < bestDiff) {
                best = mediaFile;
                bestDiff = diff;
            }
        }
        return best;
    }
}
