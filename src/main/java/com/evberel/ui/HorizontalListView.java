/*
 * Lays out every adapter item in a row, each at its measured width, with the whole row shifted
 * left by scrollX. Each layout pass removes all children and asks the adapter for fresh views, so
 * a change to scrollX or the data only needs requestLayout. Drags move scrollX through scrollTo,
 * and a confirmed tap is matched to the child under its x position. scrollToItem and
 * calculateScreenFittingChildren assume every item is as wide as the first.
 */
package com.evberel.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays out its adapter's items side by side and scrolls them horizontally. A tap on an
 * item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter adapter;
	private int scrollX = 0;
	private final GestureDetector gestureDetector;
	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true makes dispatchTouchEvent report the down as handled, so the rest
				// of the gesture keeps arriving.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				scrollTo(scrollX + (int) dx);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
					{
						// The child index equals the adapter position because onLayout adds every
						// item in order from 0.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter)
	{
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		reset();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
		scrollToItem(position);
	}

	/** Scrolls back to the first item and builds the items again. */
	public void reset()
	{
		scrollX = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	/** Scrolls so that the item at the position is the first one shown, as far as the list allows. */
	public void scrollToItem(int position)
	{
		if (getChildCount() > 0 && position >= 0)
			scrollTo(getChildAt(0).getWidth() * position);
	}

	/** Number of whole items that fit into the given width. */
	public int calculateScreenFittingChildren(int widthPx)
	{
		if (getChildCount() == 0 || getChildAt(0).getWidth() == 0)
			return adapter == null ? 0 : adapter.getCount();
		return widthPx / getChildAt(0).getWidth();
	}

	private void scrollTo(int x)
	{
		// Children sit at -scrollX, so adding scrollX back gives the full row width. For example,
		// last right 450 with scrollX 50 gives 500, and with a view width of 300 scrolling stops
		// at 200.
		int contentWidth = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + scrollX : 0;
		// A row narrower than the view gives a negative upper bound, which max turns into 0.
		scrollX = Math.max(0, Math.min(x, contentWidth - getWidth()));
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		removeAllViewsInLayout();
		if (adapter == null)
			return;
		int x = -scrollX;
		int height = bottom - top;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, params, true);
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The non-short-circuit | makes super.dispatchTouchEvent run even when the detector
		// consumes the event.
		return gestureDetector.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}
}
