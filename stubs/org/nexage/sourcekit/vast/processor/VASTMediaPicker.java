// Replacement for the Nexage SourceKit VAST library: chooses one of a VAST ad's <MediaFile> elements.
package org.nexage.sourcekit.vast.processor;

import org.w3c.dom.Element;

import java.util.List;

public interface VASTMediaPicker {

    Element pickVideo(List<Element> mediaFiles);
}
