// Stands in for DragNDropAdapter of the terlici DragNDropList library: a list adapter whose rows name their drag handle.
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {
	int getDragHandler();
}
