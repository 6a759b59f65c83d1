/*
 * Overlay panel that shows a horizontal strip of page thumbnails for one WorkstepDocument, with
 * first-page and last-page buttons and a field for typing a page number. setWorkstep binds the
 * document to the adapter and list, and setPageNumber keeps the stored index, the adapter's
 * highlighted page and the labels in step. A tap, a button or Enter goes through selectPage, which
 * has the hosting DocumentImage show that page at full-page zoom and then hides the panel. The
 * context must be a DocumentImage, because selection and visibility changes cast to it; while the
 * panel is visible, the host's buttons are made unclickable.
 */
package com.evberel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.ZoomMode;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ThumbnailAdapter;

public class ThumbnailListView extends RelativeLayout implements View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener
{
	private HorizontalListView thumbnailList;
	private ThumbnailAdapter adapter;
	private WorkstepDocument workstep;
	private TextView pageNumberText;
	private EditText pageSelectInput;
	private RelativeLayout topBar;
	private ImageView forwardButton;
	private ImageView backwardButton;
	private LinearLayout selectPageLayout;
	/**
	 * Zero-based index of the shown page. It is -1 right after a new workstep is bound, so the
	 * next setPageNumber always refreshes.
	 */
	private int pageNumber;
	/**
	 * Set by the first onMeasure; before that, the top bar cannot be sized against this view's
	 * width.
	 */
	private boolean measured = false;

	public ThumbnailListView(Context context)
	{
		super(context);
		initViews();
	}

	public ThumbnailListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}

	public ThumbnailListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	private void initViews()
	{
		Context context = this.getContext();
		this.workstep = null;
		this.adapter = new ThumbnailAdapter(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.thumbnail_list_view, this, true);

		// Exceptions from the lookups or casts are swallowed, so a layout missing one of these
		// views leaves that field and the ones after it null.
		try
		{
			this.topBar = (RelativeLayout) this.findViewById(R.id.thumbnail_listview_topbar);

			this.forwardButton = (ImageView) this.findViewById(R.id.thumbnail_listview_forward);
			this.forwardButton.setClickable(true);
			this.forwardButton.setOnClickListener(this);

			this.backwardButton = (ImageView) this.findViewById(R.id.thumbnail_listview_backward);
			this.backwardButton.setClickable(true);
			this.backwardButton.setOnClickListener(this);

			this.thumbnailList = (HorizontalListView) this.findViewById(R.id.thumbnail_list);
			this.thumbnailList.setOnItemClickListener(this);
			this.thumbnailList.setAdapter(this.adapter);

			this.selectPageLayout = (LinearLayout) this.findViewById(R.id.thumbnail_select_page_layout);
			this.pageNumberText = (TextView) this.findViewById(R.id.thumbnail_page_number);
			this.pageSelectInput = (EditText) this.findViewById(R.id.thumbnail_page_select_input);
			this.pageSelectInput.setOnKeyListener(this);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Ignores null and the document already bound. Resetting pageNumber to -1 forces a refresh
	 * even when the new document opens on the same index.
	 */
	public void setWorkstep(WorkstepDocument workstep)
	{
		if (workstep != this.workstep && workstep != null)
		{
			this.pageNumber = -1;
			this.thumbnailList.reset();
			this.workstep = workstep;
			this.adapter.setWorkstep(workstep);
			this.setPageNumber(workstep.mPageIndex);
		}
	}

	/**
	 * Scrolls with the raw value first, then clamps to 0..pageCount-1 only when the value differs
	 * from the stored one. With 5 pages, 7 becomes 4 and -2 becomes 0.
	 */
	public void setPageNumber(int pageNumber)
	{
		if (this.workstep != null)
		{
			this.thumbnailList.scrollToItem(pageNumber);
			if (pageNumber != this.pageNumber)
			{
				if (pageNumber < 0)
				{
					pageNumber = 0;
				}
				if (pageNumber >= this.workstep.getPageNumbers())
				{
					pageNumber = this.workstep.getPageNumbers() - 1;
				}
				this.pageNumber = pageNumber;
				if (adapter != null)
				{
					this.adapter.setCurPageNr(pageNumber);
				}
				this.refreshPageLabels();
			}
		}
	}

	/**
	 * Re-reads the current page from the document and rebinds the adapter, without clamping or
	 * scrolling.
	 */
	public void update()
	{
		if (this.workstep != null)
		{
			this.pageNumber = this.workstep.mPageIndex;
			this.adapter.setWorkstep(this.workstep);
			this.refreshPageLabels();
		}
	}

	private void refreshPageLabels()
	{
		// The input shows one-based numbers: index 0 displays "1", beside "/ 5" for a five-page
		// document.
		this.pageSelectInput.setText(String.valueOf(this.pageNumber + 1));
		this.pageNumberText.setText(new String("/ " + this.workstep.getPageNumbers()));
		this.invalidate();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.thumbnail_listview_backward)
		{
			// The backward button jumps to the first page and the forward button to the last, not
			// one step.
			this.selectPage(0);
		}
		else if (id == R.id.thumbnail_listview_forward)
		{
			if (this.workstep != null)
				this.selectPage(this.workstep.getPageNumbers() - 1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Tapping the thumbnail of the current page does nothing, so the panel stays open.
		if (position != this.pageNumber)
		{
			this.selectPage(position);
		}
	}

	/**
	 * The host receives the number unclamped and loads the page first. Only then is this view's
	 * index clamped and the panel set to GONE, which hides the keyboard and re-enables the host's
	 * buttons.
	 */
	private void selectPage(int pPageNumber)
	{
		if (this.workstep != null)
		{
			((DocumentImage) this.getContext()).setPageBitmapFromThumbnailList(pPageNumber, ZoomMode.FullPage);
			this.setPageNumber(pPageNumber);
			this.setVisibility(GONE);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				// the return button on the keyboard was pressed
				InputMethodManager service = (InputMethodManager) this.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				service.hideSoftInputFromWindow(this.pageSelectInput.getWindowToken(), 0);
				try
				{
					// The typed number is one-based, so "3" selects index 2. Empty or non-numeric
					// text throws, and the field is cleared instead.
					int selectedPageNumber = Integer.parseInt(String.valueOf(this.pageSelectInput.getText())) - 1;
					this.selectPage(selectedPageNumber);
					result = true;
				}
				catch (Exception e)
				{
					this.pageSelectInput.setText("");
				}
			}
		}
		return result;
	}

	/**
	 * Steps one page either way; setPageNumber clamps at both ends.
	 */
	public void increasePageNumber(boolean increase)
	{
		if (increase)
		{
			setPageNumber(pageNumber + 1);
		}
		else
		{
			setPageNumber(pageNumber - 1);
		}
	}

	@Override
	public void setVisibility(int visibility)
	{
		if (visibility == View.GONE)
		{
			InputMethodManager service = (InputMethodManager) this.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			service.hideSoftInputFromWindow(this.pageSelectInput.getWindowToken(), 0);

			((DocumentImage) this.getContext()).setUIButtonsClickable(true);
		}
		else if (visibility == View.VISIBLE)
		{
			// Before the first measure, getMeasuredWidth is not yet meaningful, so onMeasure does
			// the first top-bar update instead.
			if (measured)
			{
				this.updateTopBarVisibility();
			}

			((DocumentImage) this.getContext()).setUIButtonsClickable(false);
		}
		else if (visibility == View.INVISIBLE)
		{
			((DocumentImage) this.getContext()).setUIButtonsClickable(true);
		}

		this.pageNumberText.clearFocus();
		super.setVisibility(visibility);
	}

	private void updateTopBarVisibility()
	{
		if (this.workstep != null)
		{
			// The top bar with the first/last buttons appears only when there are more pages than
			// thumbnails fitting across the measured width.
			if (this.thumbnailList.calculateScreenFittingChildren(this.getMeasuredWidth()) < workstep.getPageNumbers())
			{
				this.topBar.setVisibility(View.VISIBLE);
			}
			else
			{
				this.topBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!measured)
		{
			this.updateTopBarVisibility();
		}

		// Only the first measure pass updates the top bar; later updates happen when the view is
		// made visible.
		measured = true;
	}
}
