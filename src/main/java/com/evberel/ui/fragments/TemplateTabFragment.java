/*
 * Lists the templates stored on internal storage and opens a naming dialog for the chosen one.
 * update looks in each entry of the app's template directory for a file named "template", loads it
 * through the hosting DocumentImage and adds one row for each template that loads. onListItemClick
 * passes the template's name under the "template_" key to the DIALOG_ENTER_WORKSTEP_NAME dialog.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evberel.helper.AbsoluteFile;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerTemplateAdapter;

import java.io.File;

public class TemplateTabFragment extends NavigationDrawerTabFragment {

	public static TemplateTabFragment newInstance() {

		TemplateTabFragment fragment = new TemplateTabFragment();
		fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_TEMPLATE;
		fragment.initializeArrayList();
		Bundle args = new Bundle();
		args.putByte("MODE",
				fragment.mCurMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void update() {
		if (getListAdapter() == null) {
			setListAdapter();
		}

		initializeArrayList();

		try {
			DocumentImage docActivity = (DocumentImage) mContext;

			// The activity's template list only acts as a gate here: if it is null a placeholder
			// is shown, and otherwise the rows come from scanning the directory, not from that
			// list.
			if(docActivity.getTemplateList() == null) {
				mItems.add(new NavigationDrawerItem());
			} else {
				File templateDir = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir(mContext);
				
				if(templateDir.exists()) {
					// retrieve all templates
					for(File currentFile : templateDir.listFiles()) {
						// generate filepath
						File absoluteTemplatepath = new File(currentFile.getAbsoluteFile() +
								File.separator + "template");
						
						// Each directory entry is treated as a folder, so an entry abc under the
						// template directory is loaded from abc/template; a null result is
						// skipped.
						Template template = ((DocumentImage) mContext).loadTemplateFromFile(absoluteTemplatepath);
						
						if(template != null) {
							mItems.add(new NavigationDrawerItem(template));
						}
					}
				}
				
				// A missing directory, or one where nothing loads, gives a single placeholder row.
				if (mItems.isEmpty()) {
					mItems.add(new NavigationDrawerItem());
				}
			}


		} catch (Exception ex) {
			// Any failure, including a host that is not a DocumentImage or listFiles returning
			// null, also ends in one placeholder row.
			ex.printStackTrace();
			mItems.add(new NavigationDrawerItem());
		}

		/*
		 * notify data changed
		 */
		listChanged();
	}
	
	@Override
	public Drawable getCompoundDrawableTop() {

		// sanity check
		if (mContext == null) {
			return null;
		}

		// return drawable
		return mContext.getResources().getDrawable(R.drawable.tab_template);
	}
	
	@Override
	public Drawable getCompoundDrawableLeft() {
		return null;
	}
	
	@Override
	public Drawable getCompoundDrawableRight() {
		return null;
	}
	
	@Override
	public Drawable getCompoundDrawableBottom() {
		return null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// get template
		NavigationDrawerItem template = (NavigationDrawerItem) this.getListView()
				.getItemAtPosition(position);
		
		// Rows of type -1 are ignored; any other row opens the dialog with the template's name in
		// the bundle.
		if (template.getType() != -1) {
			// start template selection dialog
			Bundle templateDialogBundle = new Bundle();
			templateDialogBundle.putString("template_", template.getName());
			((DocumentImage) this.getActivity()).showDialog(
					StaticIdentifier.DIALOG_ENTER_WORKSTEP_NAME,
					templateDialogBundle);
		}
	}
	
	@Override
	public void setListAdapter() {
		setListAdapter(new NavigationDrawerTemplateAdapter(mContext, mItems));
	}

}
