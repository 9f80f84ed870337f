// Replacement for the Nexage SourceKit VAST library: the <VideoClicks> of a VAST ad.
package org.nexage.sourcekit.vast.model;

import java.util.List;

public class VideoClicks {

    private final String clickThrough;
    private final List<String> clickTracking;

    VideoClicks(String clickThrough, List<String> clickTracking) {
        this.clickThrough = clickThrough;
        this.clickTracking = clickTracking;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }
}
