/*
 * Lets the user browse the file system, starting at "/" or at a start path passed in the intent
 * extras. Lists show directories with a trailing slash, plus either every file or only PDF-named
 * files. Tapping a directory reloads the list. The reload, root and parent buttons all go through
 * loadDirectory, which updates currentPath and rebuilds the name and path lists read by position
 * in onListItemClick.
 */
package com.evberel.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A file browser. Picking a file finishes with RESULT_OK and the file's absolute path under
 * INTENT_BUNDLE_ABSOLUTEPATH. Cancel finishes with RESULT_CANCELED.
 */
public class AndroidExplorer extends ListActivity
{
	/**
	 * Display labels and full paths, both rebuilt on each successful load; the click handler opens
	 * the entry in filePaths at the tapped position.
	 */
	private ArrayList fileNames = null;
	private ArrayList filePaths = null;
	private String rootPath = "/";
	private String currentPath = null;
	private TextView pathView;

	public static final String INTENT_BUNDLE_ABSOLUTEPATH = "AbsolutePath";

	public static final String BUNDLE_STARTPATH = "startpath";
	public static final String BUNDLE_USE_PDF_FILE_FILTER = "use_pdf_file_filter";

	/**
	 * Defaults to true; the intent extra may turn it off to allow any file type.
	 */
	private boolean usePdfFilter = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fileselect);
		final AndroidExplorer explorer = this;
		ListView list = getListView();
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			// Returning true consumes long presses, so they do not also act as a tap.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
			{
				return true;
			}
		});
		pathView = (TextView) findViewById(R.id.path);
		Button btn_cancel = (Button) findViewById(R.id.cancelFileSelect);
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent mIntent = new Intent();
				explorer.setResult(RESULT_CANCELED, mIntent);
				explorer.finish();

			}
		});
		ImageButton btn_reload = (ImageButton) findViewById(R.id.reloadfolder);
		btn_reload.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Reload does nothing until a path has been loaded.
				if (currentPath != null)
				{
					loadDirectory(currentPath);
				}
			}
		});
		ImageButton btn_root = (ImageButton) findViewById(R.id.rootfolder);
		btn_root.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				loadDirectory(rootPath);

			}
		});

		ImageButton btn_parent = (ImageButton) findViewById(R.id.parentfolder);
		btn_parent.setOnClickListener(new View.OnClickListener()
		{

			// Example: "/sdcard/Download" goes to "/sdcard"; "/" has no parent and falls back to
			// root.
			public void onClick(View v)
			{
				if (currentPath != null)
				{
					File file = new File(currentPath);
					String parentPath = file.getParent();
					if (parentPath != null)
					{
						loadDirectory(parentPath);
					}
					else
					{
						loadDirectory(rootPath);
					}
				}
				else
				{
					loadDirectory(rootPath);
				}
			}
		});

		/*
		 * try to get the start path from the intent
		 */
		String startPath = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			startPath = extras.getString(BUNDLE_STARTPATH);
			// Whether or use a file extension filter for pdf in the Android
			// file Explorer
			usePdfFilter = extras.getBoolean(BUNDLE_USE_PDF_FILE_FILTER, true);

		}
		// With the filter off, the header switches to the open-attachment wording.
		if (!usePdfFilter)
		{
			TextView headerText = (TextView) findViewById(R.id.pathtitle);
			if (headerText != null)
			{
				headerText.setText(getString(R.string.chooserDialogOpenAttachment));
			}
		}
		// A missing start path, or one that is not a directory, falls back to root.
		if (startPath == null || !new File(startPath).isDirectory())
		{
			currentPath = rootPath;
			loadDirectory(currentPath);
		}
		else
		{
			currentPath = startPath;
			loadDirectory(startPath);
		}

	}

	private void loadDirectory(String path)
	{
		// The label and currentPath change before listing, so an unreadable folder still becomes
		// the reload and parent target.
		pathView.setText(getResources().getText(R.string.folder_akt_label) + ": " + path);
		currentPath = path;
		File f = new File(path);
		// listFiles returns null when the path is not a readable directory; the previous lists and
		// adapter then stay in place.
		File[] files = f.listFiles(new FileFilter()
		{

			public boolean accept(File file)
			{

				if (file != null)
				{
					if (file.isDirectory())
					{
						return true;
					}
					else if (!usePdfFilter)
					{
						return true;
					}
					else if (usePdfFilter)
					{
						// Case-sensitive suffix check: "a.pdf" and "A.PDF" pass, "a.Pdf" does not.
						if (file.getName().endsWith("pdf") || file.getName().endsWith("PDF"))
						{
							return true;
						}
					}
				}

				return false;

			}
		});
		if (files != null)
		{
			fileNames = new ArrayList();
			filePaths = new ArrayList();
			// File objects sort by their path names.
			Arrays.sort(files);

			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];

				filePaths.add(file.getPath());

				if (file.isDirectory())
				{
					fileNames.add(file.getName() + "/");
				}
				else
				{
					fileNames.add(file.getName());
				}
			}
			Collections.sort(filePaths);
			setListAdapter(new ArrayAdapter(this, R.layout.row, fileNames));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Greys the tapped row as feedback before it is acted on.
		v.setBackgroundColor(Color.LTGRAY);
		File file = new File((String) filePaths.get(position));
		if (file.isDirectory())
		{
			// An unreadable folder shows an alert and leaves the current listing unchanged.
			if (file.canRead())
			{
				loadDirectory((String) filePaths.get(position));
			}
			else
			{
				new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("[" + file.getName() + "] folder can't be read!").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
			}
		}
		else
		{
			Intent mIntent = new Intent();
			mIntent.putExtra(INTENT_BUNDLE_ABSOLUTEPATH, file.getAbsolutePath());
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}

}
