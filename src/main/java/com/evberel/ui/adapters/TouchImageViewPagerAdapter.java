/*
 * Backs a pager of zoomable document pages, keeping one slot per page in views that stays null
 * until the pager builds that page. Pages come either from a vector of bitmap references or from a
 * single bitmap. updateViewsFromBitmapRefVector resizes the slots to the new reference count,
 * nulls each slot near the current page whose reference object changed since the last snapshot,
 * then notifies the pager. getItemPosition then reports those dropped views as POSITION_NONE, so
 * the pager destroys and rebuilds them. getItem and getItemPosition read the same slots that
 * instantiateItem fills and destroyItem empties.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evberel.helper.Bitmaps;
import com.evberel.signature.BitmapReference;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;

import java.util.ArrayList;
import java.util.Vector;

public class TouchImageViewPagerAdapter extends PagerAdapter
{

	/**
	 * One entry per page: its size is the page count getCount reports, and null means there is no
	 * live view for that page.
	 */
	private ArrayList<TouchImageView> views;
	/**
	 * When non-null, instantiateItem shows this bitmap instead of any reference.
	 */
	private Bitmap bitmap;
	private Context context;
	private Vector<BitmapReference> bitmapReferences;
	/**
	 * Copy of the reference vector taken at the last update, compared by identity to find pages
	 * whose reference object was replaced.
	 */
	private Vector<BitmapReference> previousBitmapReferences;

	public TouchImageViewPagerAdapter(Context context)
	{
		this.context = context;
		views = new ArrayList<TouchImageView>();
	}

	public TouchImageViewPagerAdapter(Bitmap bitmap, Context context)
	{
		this.context = context;
		this.bitmap = bitmap;
		views = new ArrayList<TouchImageView>();
		// Single-image mode: one page backed by the bitmap, with a null reference slot so both
		// vectors line up with views.
		views.add(null);
		bitmapReferences = new Vector<BitmapReference>();
		bitmapReferences.add(null);
		previousBitmapReferences = new Vector<BitmapReference>(bitmapReferences);
	}

	public TouchImageViewPagerAdapter(Vector<BitmapReference> bitmapReferences, Context context)
	{
		this.bitmapReferences = bitmapReferences;
		// The snapshot is a separate vector, so later changes to the caller's vector do not move
		// the baseline.
		this.previousBitmapReferences = this.bitmapReferences != null ? new Vector<BitmapReference>(this.bitmapReferences) : null;
		this.context = context;
		views = new ArrayList<TouchImageView>();

		if (bitmapReferences != null)
		{
			for (int i = 0; i < bitmapReferences.size(); i++)
			{
				views.add(null);
			}
		}
		else
		{
			// A null vector still yields one page, which instantiateItem fills from the bitmap
			// field.
			views.add(null);
		}
	}

	/**
	 * Aktualisierung der View der ViewPager
	 */
	public void updateViewsFromBitmapRefVector(Vector<BitmapReference> newBitmapReferences)
	{
		if (newBitmapReferences == null)
		{
			return;
		}
		else
		{
			this.bitmapReferences = newBitmapReferences;
		}

		// Growth or shrink of the page count, measured against the slot count before resizing; for
		// example, 3 slots and 5 new references give 2, so two null slots are appended below.
		int anzahlDifferenzen = bitmapReferences.size() - getCount();
		int aktBitmapIndex;

		if (views == null)
		{
			// Wenn noch keine Views da sind

			views = new ArrayList<TouchImageView>();
			for (int i = 0; i < newBitmapReferences.size(); i++)
			{
				views.add(null);
			}
		}
		else if (anzahlDifferenzen > 0)
		{
			// Wenn Anzahl an Views aktualisiert werden muss
			for (int i = 0; i < anzahlDifferenzen; i++)
			{
				views.add(null);
			}
		}
		else if (anzahlDifferenzen < 0)
		{
			// Wenn Anzahl an Views aktualisiert werden muss
			for (int i = 0; i > anzahlDifferenzen; i--)
			{
				// Slots are dropped from the end, so pages past the new reference count disappear
				// while lower indexes keep their views.
				views.remove(views.size() - 1);
			}
		}

		try
		{
			// Nur die Views um den aktuellen Index herum werden verworfen,
			// wenn sich deren ref geaendert hat

			// wichtig ist auch, dass die getCount() hierfür nicht verwendet
			// werden kann, sondern über bitmapReferences.size()
			aktBitmapIndex = ((DocumentImage) context).mDocumentView.getAktBitmapIndex();

			// Only the current page and the one before it are checked: for index 3 the loop covers
			// 2 and 3, and for index 0 only 0.
			int von = aktBitmapIndex > 0 ? aktBitmapIndex - 1 : aktBitmapIndex;
			int bis = aktBitmapIndex < bitmapReferences.size() ? aktBitmapIndex + 1
					: aktBitmapIndex;

			for (int i = von; i < bis; i++)
			{
				// != compares object identity, so a reference replaced by a different object
				// counts as changed even if its content matches.
				if (bitmapReferences.get(i) != previousBitmapReferences.get(i))
					this.views.set(i, null);
			}

		}
		catch (Exception e)
		{
			// Fallback when the current index can't be read or a lookup fails: each index present
			// in both old and new vectors is checked; for example, 3 old and 5 new references give
			// anzahlDifferenzen 2 and indexes 0 to 2.
			e.printStackTrace();

			// Bei allen refs schauen, ob die sich veraendert haben und View hier
			// loeschen
			for (int i = 0; i < bitmapReferences.size() - Math.max(anzahlDifferenzen, 0); i++)
			{
				if (bitmapReferences.get(i) != previousBitmapReferences.get(i))
					this.views.set(i, null);
			}
		}

		// Alten Zustand merken
		previousBitmapReferences = new Vector<BitmapReference>(this.bitmapReferences);

		// Makes the pager query getItemPosition, where the nulled slots turn their old views into
		// POSITION_NONE.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (views != null)
		{
			// The slot count takes precedence; bitmapReferences is only consulted when views is
			// null.
			return views.size();
		}
		else if (bitmapReferences != null)
		{
			return bitmapReferences.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		TouchImageView view = new TouchImageView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setAktBitmapIndex(position);

		final TouchImageViewPager pager = (TouchImageViewPager) container;
		try
		{
			if (context != null)
			{
				view.setParent(pager);

				// Only the page at the pager's current item is registered as its current view.
				if (pager.getCurrentItem() == position)
					pager.setCurView(view);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// A reference is used only when no single bitmap is set; otherwise the bitmap field,
			// possibly null, is shown.
			if (bitmapReferences != null && this.bitmap == null)
			{
				view.setBitmapReference(bitmapReferences.get(position));
			}
			else
			{
				view.setImageBitmap(bitmap);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		pager.addView(view);

		if (views != null && views.size() >= position)
		{
			// Storing the view in its slot lets getItem return it and getItemPosition find its
			// index.
			views.set(position, view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (views != null)
		{
			// Slot nur leeren, wenn er noch genau diese View haelt
			TouchImageView tempView = (TouchImageView) object;
			// The identity check leaves the slot alone when an update already nulled it or a newer
			// view took it, so a late destroy can't clear a replacement.
			if (views.size() > position && views.get(position) == tempView)
			{
				views.set(position, null);
			}
			if (tempView != null)
			{
				// Hands the view's bitmap to the helper and detaches the image before the view
				// leaves the pager.
				tempView.mBitmap = Bitmaps.dumpBitmap(tempView.mBitmap);
				tempView.setImageBitmap(null);
				((TouchImageViewPager) container).removeView(tempView);
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	public TouchImageView getItem(int position)
	{
		TouchImageView tempView = null;
		if (views != null && position >= 0 && position < views.size())
		{
			tempView = views.get(position);
			if (tempView == null)
			{
				// Missing views are built on demand with the DocumentImage's mDocumentView as
				// container, so the context must be a DocumentImage whose mDocumentView is a
				// TouchImageViewPager.
				tempView = (TouchImageView) instantiateItem(((DocumentImage) context).mDocumentView, position);
			}
		}
		return tempView;
	}

	@Override
	public int getItemPosition(Object item)
	{
		if (views != null && item != null)
		{
			// A view still held in a slot keeps its index; a view dropped by an update or destroy
			// gets POSITION_NONE.
			int index = views.indexOf(item);
			if (index >= 0)
				return index;
		}
		return POSITION_NONE;
	}

	protected Drawable getCompoundDrawableTop(int index)
	{
		return null;
	}

	protected Drawable getCompoundDrawableBottom(int index)
	{
		return null;
	}

	protected Drawable getCompoundDrawableLeft(int index)
	{
		return null;
	}

	protected Drawable getCompoundDrawableRight(int index)
	{
		return null;
	}

}
