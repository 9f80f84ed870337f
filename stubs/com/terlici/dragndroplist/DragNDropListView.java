// Stands in for DragNDropListView of the terlici DragNDropList library: rows are dragged by their handle and the drop
// reports the start and end positions.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
	public interface OnItemDragNDropListener {
		void onItemDrag(DragNDropListView parent, View view, int position, long id);

		void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
	}

	private final Paint paint = new Paint();
	private DragNDropAdapter adapter;
	private OnItemDragNDropListener listener;
	private View dragView;
	private Bitmap dragBitmap;
	private int startPosition, dragY, dragOffset;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAlpha(200);
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())
				|| super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null)
			return super.onTouchEvent(ev);
		dragY = (int) ev.getY();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// near an edge the list scrolls on, so a row can be taken past the visible ones
			int edge = dragBitmap.getHeight() / 2;
			if (dragY < edge)
				scrollListBy(-edge / 2);
			else if (dragY > getHeight() - edge)
				scrollListBy(edge / 2);
			invalidate();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int end = startPosition;
			if (action == MotionEvent.ACTION_UP) {
				end = getLastVisiblePosition();
				for (int i = 0; i < getChildCount(); i++) {
					if (dragY < getChildAt(i).getBottom()) {
						end = getFirstVisiblePosition() + i;
						break;
					}
				}
			}
			View view = dragView;
			dragView = null;
			dragBitmap = null;
			invalidate();
			if (listener != null)
				listener.onItemDrop(this, view, startPosition, end, getItemIdAtPosition(startPosition));
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (adapter == null || position == INVALID_POSITION)
			return false;
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(adapter.getDragHandler());
		if (handle == null || !handle.isShown())
			return false;
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains(x, y))
			return false;
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragView = row;
		startPosition = position;
		dragY = y;
		dragOffset = y - row.getTop();
		if (listener != null)
			listener.onItemDrag(this, row, position, getItemIdAtPosition(position));
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, paint);
	}
}
