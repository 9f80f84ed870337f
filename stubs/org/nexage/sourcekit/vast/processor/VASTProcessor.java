// Replacement for the Nexage SourceKit VAST library: parses VAST XML and picks its media file (0 = ok, 2 = bad XML, 3 = no playable media file).
package org.nexage.sourcekit.vast.processor;

import android.util.Log;

import org.nexage.sourcekit.vast.model.VASTModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class VASTProcessor {

    private final VASTMediaPicker mediaPicker;
    private VASTModel model;

    public VASTProcessor(VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public int process(String xml) {
        model = null;
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e("VASTProcessor", "process(): " + e);
            return 2;
        }
        NodeList nodes = document.getElementsByTagName("MediaFile");
        List<Element> mediaFiles = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++)
            mediaFiles.add((Element) nodes.item(i));
        Element picked = mediaPicker.pickVideo(mediaFiles);
        model = new VASTModel(document, picked == null ? null : picked.getTextContent().trim());
        return picked == null ? 3 : 0;
    }

    public VASTModel getModel() {
        return model;
    }
}
