/*
 * Supplies the rows of a list of open actions, either two or three of them depending on
 * showTemplatesEntry: opening a file, optionally creating from a template, and import help.
 * getCount and getView both read that one flag, so the row count and the labels always agree.
 * setShowTemplatesEntry only changes the flag and does not notify the list itself.
 */
package com.evberel.signature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

public class OpenDocumentListAdapter extends BaseAdapter {
	private DocumentImage documentImage;
	private LayoutInflater inflater;
	private Bitmap minimizedIcon;
	private boolean showTemplatesEntry;

	public OpenDocumentListAdapter(DocumentImage documentImage,
			boolean showTemplatesEntry) {
		// The DocumentImage passed in serves as the Context for inflating rows and for reading
		// resources.
		inflater = LayoutInflater.from(documentImage);
		this.documentImage = documentImage;
		this.showTemplatesEntry = showTemplatesEntry;
		// The expander icon is decoded once here and shared by every row, rather than decoded
		// again for each row.
		minimizedIcon = BitmapFactory.decodeResource(
				this.documentImage.getResources(),
				R.drawable.expander_ic_minimized);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row is inflated and its child views are cached in a ViewHolder stored as the
		// view's tag. A recycled row reuses that holder, and the icon set below stays in place.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.open_document_entry, null);

			holder = new ViewHolder();
			holder.expanderIcon = (ImageView) convertView
					.findViewById(R.id.expander_icon);
			holder.expanderIcon.setImageBitmap(minimizedIcon);

			holder.openText = (TextView) convertView.findViewById(R.id.open_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The position is written on every call, because a recycled view may now show a different
		// row.
		holder.expanderIcon.setTag(Integer.valueOf(position));

		if (showTemplatesEntry == true) {
			// when using Templates, there are 3 entries in the list
			if (position == 0) {
				holder.openText.setText(documentImage.getResources().getString(R.string.dialog_openlist_open_file));
			} else if (position == 1) {
				holder.openText.setText(documentImage.getResources().getString(
						R.string.dialog_openlist_create_from_template));
			} else {
				holder.openText.setText(documentImage.getResources().getString(
						R.string.dialog_openlist_import_help));
			}
		} else {
			// with templates disabled, there are only 2 entries
			if (position == 0) {
				holder.openText.setText(documentImage.getResources().getString(R.string.dialog_openlist_open_file));
			} else {
				holder.openText.setText(documentImage.getResources().getString(
						R.string.dialog_openlist_import_help));
			}
		}


		return convertView;

	}

	static final class ViewHolder {
		TextView openText;
		ImageView expanderIcon;
	}

	@Override
	public int getCount() {
		int numberOfEntries = 2;
		if (showTemplatesEntry == true) {
			numberOfEntries = 3;
		}
		return numberOfEntries;
	}

	@Override
	public Object getItem(int position) {
		// The boxed position itself serves as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setShowTemplatesEntry(boolean showTemplates){
		this.showTemplatesEntry = showTemplates;
	}
}
