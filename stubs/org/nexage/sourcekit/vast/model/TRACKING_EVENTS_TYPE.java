// Replacement for the Nexage SourceKit VAST library: the tracking events (VAST <Tracking event="...">) the player fires.
package org.nexage.sourcekit.vast.model;

public enum TRACKING_EVENTS_TYPE {
    start, firstQuartile, midpoint, thirdQuartile, complete, close
}
