// Replacement for the Nexage SourceKit VAST library: the URLs of a parsed VAST document and its picked media file.
package org.nexage.sourcekit.vast.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VASTModel {

    private final Document document;
    private final String pickedMediaFileURL;

    public VASTModel(Document document, String pickedMediaFileURL) {
        this.document = document;
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    private List<String> texts(String tag) {
        List<String> list = new ArrayList<String>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add(nodes.item(i).getTextContent().trim());
        return list;
    }

    public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        HashMap<TRACKING_EVENTS_TYPE, List<String>> urls = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
        NodeList nodes = document.getElementsByTagName("Tracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element tracking = (Element) nodes.item(i);
            TRACKING_EVENTS_TYPE event;
            try {
                event = TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event").trim());
            } catch (IllegalArgumentException e) {
                continue; // an event the player does not fire
            }
            if (!urls.containsKey(event))
                urls.put(event, new ArrayList<String>());
            urls.get(event).add(tracking.getTextContent().trim());
        }
        return urls;
    }

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public List<String> getErrorUrl() {
        return texts("Error");
    }

    public List<String> getImpressions() {
        return texts("Impression");
    }

    public VideoClicks getVideoClicks() {
        List<String> clickThrough = texts("ClickThrough");
        return new VideoClicks(clickThrough.isEmpty() ? null : clickThrough.get(0), texts("ClickTracking"));
    }
}
