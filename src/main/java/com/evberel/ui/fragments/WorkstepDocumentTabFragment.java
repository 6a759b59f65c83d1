/*
 * Shows the host's folders as groups and their worksteps as children in an expandable list, with a
 * search box and a category filter spinner above it. update() asks the host DocumentImage for its
 * folder list and the worksteps in each folder, wraps each pair in a WorkstepDocumentList and
 * hands the result to a NavigationDrawerWorkstepAdapter. The search view callbacks switch that
 * adapter in and out of search mode, and the searching flag tracks that state. Context menu
 * actions turn a packed list position into a Folder or WorkstepDocument and pass it to host
 * dialogs or removal calls. The host context is cast to DocumentImage throughout, so it must be
 * one.
 */
package com.evberel.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ExpandableListFragment;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;

import java.util.ArrayList;

public class WorkstepDocumentTabFragment extends ExpandableListFragment
		implements SearchView.OnCloseListener, SearchView.OnQueryTextListener,
		View.OnClickListener, MultiSelectionSpinnerListener {

	/**
	 * Set in onActivityCreated or earlier through setContext; the drawable, title and adapter
	 * helpers read it, and most of them return placeholders while it is null.
	 */
	private Context hostContext;
	/**
	 * Index into R.array.array_tab_titles; it is kept in the fragment arguments so retainData can
	 * restore it after recreation.
	 */
	private byte mode;
	/**
	 * One entry per folder, in host folder order; update() replaces the whole list rather than
	 * editing it.
	 */
	private ArrayList<WorkstepDocumentList> workstepLists;
	/**
	 * Left pixel offset of the group indicator; the right bound is this plus the drawable's width.
	 */
	private final int indicatorInset = 7;

	/**
	 * True while the adapter is in search mode; onDetach, onClose and selectWorkstep each reset it
	 * together with adapter.stopSearching().
	 */
	private boolean searching = false;
	private final String searchQueryKey = "search_query";

	/**
	 * Search can only start once this is false, which onActivityCreated sets after restoring the
	 * saved query, so restoring text does not trigger a search.
	 */
	private boolean viewReady = true;
	private SearchView searchView;

	private Spinner categorySpinner;
	/**
	 * One flag per spinner category, all true at first, then replaced by the array the spinner
	 * listener delivers.
	 */
	private boolean[] categoryFilter;

	/**
	 * Returns a fully instantiated {@link WorkstepDocumentTabFragment}. The
	 * arguments are stored inside the new object to ensure the arguments
	 * surviving any orientation changes.
	 * 
	 * @return The newly created fragment.
	 */
	public static WorkstepDocumentTabFragment newInstance() {
		WorkstepDocumentTabFragment result = null;

		result = new WorkstepDocumentTabFragment();

		// The mode is also written into the arguments below, because the field value itself is
		// lost if the system recreates the fragment.
		result.mode = NavigationDrawerTabFragment.M_MODE_FILES;
		result.workstepLists = new ArrayList<WorkstepDocumentList>();

		Bundle args = new Bundle();
		args.putByte("MODE", result.mode);
		result.setArguments(args);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the mode back from the arguments, since a recreated fragment skips newInstance.
		retainData();
		// Starts empty; update() fills it once the host context is known.
		this.workstepLists = new ArrayList<WorkstepDocumentList>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.file_tab_fragment_custom_layout, container, false);

		searchView = (SearchView) layout
				.findViewById(R.id.file_tab_fragment_search);
		searchView.setVisibility(View.VISIBLE);
		searchView.setOnCloseListener(this);
		searchView.setOnQueryTextListener(this);
		searchView.setOnSearchClickListener(this);

		categorySpinner = (Spinner) layout
				.findViewById(R.id.file_tab_fragment_category_spinner);
		// Only a resource flag decides the spinner's visibility; the same flag controls the
		// set-category menu item for folders.
		if (getResources().getBoolean(R.bool.pref_default_enable_folder_category))
			categorySpinner.setVisibility(View.VISIBLE);
		else
			categorySpinner.setVisibility(View.GONE);
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Leaves search mode on detach so that a later attach does not find the adapter still
		// filtering while the flag is false.
		if (this.searching) {
			NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this
					.getListAdapter());
			if (adapter != null) {
				adapter.stopSearching();
			}
			this.searching = false;
		}

		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This must come first: getGroupIndicator and setListAdapter read hostContext.
		this.hostContext = getActivity();
		Drawable indicator = getGroupIndicator();
		super.setGroupIndicator(indicator);
		// With a 32 px indicator the bounds become 7 to 39.
		super.setIndicatorBounds(indicatorInset, indicator.getIntrinsicWidth()
				+ indicatorInset);

		this.registerForContextMenu(this.getListView()); // registers list view
															// for use with
															// context menus

		ExpandableListView lView = getListView();
		if (lView != null) {
			lView.setDividerHeight(0);
		}

		// Customizing search view
		String hintText = getResources().getString(android.R.string.search_go)
				+ " ...";
		searchView.setQueryHint(hintText);

		// An empty query leaves the search view collapsed; a saved non-empty query reopens it
		// expanded with the text in place.
		String recoveredQuery = "";
		if (savedInstanceState != null) {
			recoveredQuery = savedInstanceState.getString(searchQueryKey);
		}

		// This runs while viewReady is still true, so the resulting onQueryTextChange does not
		// enter search mode.
		searchView.setQuery(recoveredQuery, false);
		searchView.setIconified(recoveredQuery.equals(""));
		
		this.viewReady = false;
		ArrayList spinnerCategories = new ArrayList(((DocumentImage) hostContext).getFolderCategoryList().getCategories());
		// The spinner omits the host's last category, so five host categories give four spinner
		// entries and four filter flags.
		spinnerCategories.remove(spinnerCategories.size() - 1); // remove last element
		
		this.categoryFilter = new boolean[spinnerCategories.size()];
		for (byte i = 0; i < this.categoryFilter.length; i++)
			this.categoryFilter[i] = true;

		CategoryListAdapter spinnerAdapter = new CategoryListAdapter(hostContext,
				new FolderCategoryList(spinnerCategories), true);
		spinnerAdapter.setDropDownViewResource(R.layout.dialog_folder_name);
		spinnerAdapter.setMultiSelectionSpinnerListener(this);
		spinnerAdapter.setCategoryFilterArray(this.categoryFilter);

		// The default index is stored as a string resource and is used both as the displayed label
		// and as the initial selection.
		spinnerAdapter.mDisplayedSearchLabelIndex = Integer.parseInt(this.hostContext.getString(R.string.pref_default_category_index));
		this.categorySpinner.setAdapter(spinnerAdapter);
		this.categorySpinner.setSelection(spinnerAdapter.mDisplayedSearchLabelIndex);

		// The adapter must exist before the filter is applied and before update() loads data into
		// it.
		this.setListAdapter();
		this.applyCategoryFiltering();
		this.update();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Expands first group if only one group exists
		if (workstepLists != null && workstepLists.size() == 1) {
			ExpandableListView lView = getListView();
			if (lView != null) {
				lView.expandGroup(0);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated under the same key.
		outState.putString(searchQueryKey,
				String.valueOf(this.searchView.getQuery()));
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu is built while searching.
		if (!this.searching) {
			super.onCreateContextMenu(menu, v, menuInfo);

			if (getActivity() != null) {
				MenuInflater inflater = getActivity().getMenuInflater();
				inflater.inflate(R.menu.workstep_folder_context_options, menu);

				ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int type = ExpandableListView.getPackedPositionType(info.packedPosition);

				// A workstep entry offers only open and a move item titled "move"; the delete item
				// keeps whatever visibility the menu resource gives it.
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { // = workstep
					menu.findItem(R.id.context_opt_workstep_open).setVisible(true);
					menu.findItem(R.id.context_opt_workstep_multi).setVisible(false);
					menu.findItem(R.id.context_opt_workstep_rename).setVisible(false);
					menu.findItem(R.id.context_opt_workstep_set_category).setVisible(false);
					menu.findItem(R.id.context_opt_workstep_move).setTitle(R.string.context_opt_move);
					menu.findItem(R.id.context_opt_workstep_clear).setVisible(false);
					
					
				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { // = folder
				
					menu.findItem(R.id.context_opt_workstep_open).setVisible(false);
					menu.findItem(R.id.context_opt_workstep_multi).setVisible(true);
					menu.findItem(R.id.context_opt_workstep_clear).setVisible(true);
					menu.findItem(R.id.context_opt_workstep_move).setTitle(R.string.context_opt_integrate);

					// The first folder cannot be renamed, deleted or given a category; it keeps
					// multi-select, clear and integrate.
					if (group == 0) {
						menu.findItem(R.id.context_opt_workstep_rename).setVisible(false);
						menu.findItem(R.id.context_opt_workstep_delete).setVisible(false);
						menu.findItem(R.id.context_opt_workstep_set_category).setVisible(false);
					} else {
						menu.findItem(R.id.context_opt_workstep_rename).setVisible(true);
						menu.findItem(R.id.context_opt_workstep_delete).setVisible(true);
						
						boolean enableSetCategories = getResources().getBoolean(R.bool.pref_default_enable_folder_category);
						menu.findItem(R.id.context_opt_workstep_set_category).setVisible(enableSetCategories);

						if (getListAdapter() != null) {
							// In workstep mode, deleting a folder is enabled only when the
							// combine-folders preference is on, falling back to the resource
							// default when the preference is unset.
							if (((NavigationDrawerWorkstepAdapter) getListAdapter()).isModeWorkstep()) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
								Resources currentResources = hostContext.getResources();
								boolean combineFolders = prefs.getBoolean(currentResources.getString(R.string.pref_key_combine_folder), currentResources.getBoolean(R.bool.pref_default_combine_folder));

								menu.findItem(R.id.context_opt_workstep_delete).setEnabled(combineFolders);
							} else {
								menu.findItem(R.id.context_opt_workstep_delete).setEnabled(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For a folder entry the child index decodes to -1, so only the group index is meaningful
		// there.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int type = ExpandableListView
				.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView
				.getPackedPositionChild(info.packedPosition);

		int itemId = item.getItemId();
		
		// This takes the same path as tapping the workstep.
		if (itemId == R.id.context_opt_workstep_open) {
			selectWorkstep(group, child);
			

		} else if (itemId == R.id.context_opt_workstep_rename) {
			// Lookup failures are swallowed throughout, so a stale position makes the action a
			// silent no-op.
			try {
				if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					Folder folder = this.getFolderAt(group);
					if (folder != null) {
						Bundle data = new Bundle();
						data.putParcelable("folder", folder);
						((DocumentImage) hostContext)
								.showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, data);
					}
				}
			} catch (Exception e) {
			}

		} else if (itemId == R.id.context_opt_workstep_move) {
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				try {
					WorkstepDocument ws = this
							.getWorkstepAt(group, child);
					
					// The move dialog takes an array of ids; a single workstep is wrapped as a
					// one-element array.
					String[] array = {ws.getWorkstepId()};				
					Bundle data = new Bundle();
					data.putStringArray("workstepIdArray", array);
					((DocumentImage) hostContext)
							.showDialog(StaticIdentifier.DIALOG_MOVE_TO_FOLDER, data);
				} catch (Exception e) {
				}
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				try {		
					Folder folder = this.getFolderAt(group);
					if (folder != null) {
						Bundle data = new Bundle();
						// For a folder, the same dialog receives the folder under a different key,
						// which marks it as an integrate request.
						data.putParcelable("integrateFolder", folder);
						((DocumentImage) hostContext).showDialog(
								StaticIdentifier.DIALOG_MOVE_TO_FOLDER, data);
					}
				} catch (Exception e) {
				}
			}

		} else if (itemId == R.id.context_opt_workstep_delete) {
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				WorkstepDocument ws = this
						.getWorkstepAt(group, child);
				if (ws == null) {
					return true;
				}

				try {
					((DocumentImage) hostContext).getWorkstepListListener()
							.onRemoveWorkstepSelected(ws);
				} catch (Exception e) {
				}
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				try {
					Folder folder = this.getFolderAt(group);
					// Delete and clear both call removeFolder and differ only in the second
					// argument, true here and false for clear.
					if (folder != null) {
						((DocumentImage) hostContext).removeFolder(folder,
								true, true);
					}
				} catch (Exception e) {
				}
			}

		} else if (itemId == R.id.context_opt_workstep_clear) {
			try {
				Folder folder = this.getFolderAt(group);
				if (folder != null) {
					((DocumentImage) hostContext).removeFolder(folder,
							false, true);
				}
			} catch (Exception e) {
			}

		} else if (itemId == R.id.context_opt_workstep_multi) {
			try {
				Folder folder = this.getFolderAt(group);
				if (folder != null) {
					Bundle data = new Bundle();
					data.putParcelable("folder", folder);
					((DocumentImage) hostContext).showDialog(
							StaticIdentifier.DIALOG_MULTISELECTION, data);
				}
			} catch (Exception e) {
			}

		} else if (itemId == R.id.context_opt_workstep_set_category) {
			try {
				Folder folder = this.getFolderAt(group);
				if (folder != null) {
					Bundle data = new Bundle();
					data.putParcelable("folder", folder);
					((DocumentImage) hostContext).showDialog(StaticIdentifier.DIALOG_SET_CATEGORY, data);
				}
			} catch (Exception e) {
			}
			
		} else {
			// Unhandled items go to the superclass and return its result; every handled item
			// returns true, even when nothing happened.
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	public String getTitle() {
		// A placeholder title is used until a context is available.
		if (this.hostContext == null)
			return "..........";
		return this.hostContext.getResources().getStringArray(R.array.array_tab_titles)[this.mode];
	}

	public void update() {
		// This does nothing while searching, so the filtered results stay as they are.
		if (!this.searching) {
			if (this.getListAdapter() == null) {
				this.setListAdapter();
			}
			
			// get workstep lists from host context
			this.workstepLists = new ArrayList<WorkstepDocumentList>();
	
			try {
				// This local shadows the field and holds the same object cast to DocumentImage.
				DocumentImage hostContext = (DocumentImage) this.hostContext;
				FolderList folders = hostContext.getFolderList();
				if (folders != null) {
					// Built in a separate list and assigned only after the loop finishes, so an
					// exception partway through never publishes a half-filled list.
					ArrayList<WorkstepDocumentList> workstepLists = new ArrayList<WorkstepDocumentList>();
			
					for (int i = 0; i < folders.getSize(); i++) {
						Folder folder = folders.get(i);
						workstepLists.add(
								new WorkstepDocumentList(folder, hostContext.getWorkstepsInFolder(folder)));
					}
			
					this.workstepLists = workstepLists;
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				// at least set an empty workstep list if anything fails
				this.workstepLists.add(new WorkstepDocumentList());
			}
	
			// update list view
			if (this.getListAdapter() != null) {
				NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this.getListAdapter());
				
				// always show an empty workstep list if none exist already
				if (this.workstepLists.isEmpty()) {
					// A null folder list or no folders still yields one empty group, so the
					// adapter always has at least one group.
					this.workstepLists.add(new WorkstepDocumentList());
				} 
				
				adapter.setItemList(this.workstepLists);
				adapter.notifyDataSetChanged();

				try {
					// Failures while refreshing row views are ignored.
					this.getListView().invalidateViews();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Lets the host supply a context before onActivityCreated, so getTitle and the drawables work
	 * earlier.
	 */
	public void setContext(Context c) {
		this.hostContext = c;
	}

	public Drawable getCompoundDrawableLeft() {
		return null;
	}

	public Drawable getCompoundDrawableTop() {
		// Only the top drawable is provided; it is null until a context exists.
		if (this.hostContext == null)
			return null;
		return this.hostContext.getResources().getDrawable(R.drawable.tab_file);
	}

	public Drawable getCompoundDrawableRight() {
		return null;
	}

	public Drawable getCompoundDrawableBottom() {
		return null;
	}

	public Drawable getGroupIndicator() {
		if (this.hostContext == null)
			return null;
		return this.hostContext.getResources().getDrawable(
				R.drawable.file_group_indicator);
	}

	@Override
	public boolean onChildItemClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		this.selectWorkstep(groupPosition, childPosition);
		return true;
	}

	@Override
	public boolean onChildItemLongClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {
		// Returning false leaves long clicks to the context menu registered in onActivityCreated.
		return false;
	}

	@Override
	public boolean onGroupItemLongClick(ExpandableListView parent, View view,
			int groupPosition, long id) {
		return false;
	}

	/**
	 * Each call creates a fresh adapter around the current workstepLists and the host's workstep
	 * listener.
	 */
	public void setListAdapter() {
		super.setListAdapter(new NavigationDrawerWorkstepAdapter(
				this.hostContext, this.workstepLists, ((DocumentImage) hostContext)
						.getWorkstepListListener()));
	}

	protected void retainData() {
		Bundle args = this.getArguments();
		if (args != null) {
			this.mode = args.getByte("MODE");
		}
	}

	/**
	 * Hands the workstep to the host, which may receive null if the lookup fails. If a search is
	 * active, it also leaves search mode with only that workstep's group shown and expanded.
	 */
	private void selectWorkstep(int groupPosition, int childPosition) {
		try {
			((DocumentImage) this.hostContext)
					.selectWorkstepDocumentFromNavigationDrawer(this.getWorkstepAt(groupPosition, childPosition));

			if (this.searching) {
				NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter)this.getListAdapter();
				adapter.setShownGroup(groupPosition);
				adapter.setModeWorkstep(true);

				// Groups are collapsed before search stops and the shown group is expanded after
				// it, so only that group ends up open.
				this.onCollapseAllGroups();
				adapter.stopSearching();
				this.searching = false;
				ExpandableListView lView = getListView();
				if (lView != null) {
					lView.expandGroup(adapter.getShownGroup());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the list view indicators to right aligned (indicator which indicates group collapsed/expanded state) against the
	 * default (small margin).
	 */
	public void alignGroupIndicatorRight() {
		// Dip values are converted to pixels with +0.5 rounding. For example, with density 2, a
		// 300 px drawer and a 40 px sidebar, the insets are 60 and 10, giving indicator bounds of
		// 200 to 250.
		final float scale = getResources().getDisplayMetrics().density;
		int margin_left = (int) (getResources().getDimension(R.dimen.drawer_size) -
				getResources().getDimension(R.dimen.drawer_sidebar) - (int) (30 * scale + 0.5f));
		int margin_right = (int) (getResources().getDimension(R.dimen.drawer_size) -
				getResources().getDimension(R.dimen.drawer_sidebar) - (int) (5 * scale + 0.5f));

		super.setIndicatorBounds(margin_left, margin_right);
	}
	
	/**
	 * Out-of-range positions and a missing adapter are ignored instead of being passed to the list
	 * view.
	 */
	public void onCollapseGroup(int groupPosition) {
		ExpandableListView lView = getListView();
		if (lView != null && getListAdapter() != null && groupPosition >= 0 && groupPosition < getListAdapter().getGroupCount()) {
			lView.collapseGroup(groupPosition);
		}
	}
	
	public void onCollapseAllGroups() {
		ExpandableListView lView = getListView();
		if (lView != null && getListAdapter() != null) {
			for (int i = 0; i < getListAdapter().getGroupCount(); i++) {
				lView.collapseGroup(i);
			}
		}
	}
	
	public void onExpandGroup(int groupPosition) {
		ExpandableListView lView = getListView();
		if (lView != null && getListAdapter() != null && groupPosition >= 0 && groupPosition < getListAdapter().getGroupCount()) {
			lView.expandGroup(groupPosition);
		}
	}
	
	public void onExpandAllGroups() {
		ExpandableListView lView = getListView();
		if (lView != null && getListAdapter() != null) {
			for (int i = 0; i < getListAdapter().getGroupCount(); i++) {
				lView.expandGroup(i);
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		// The first text change after setup puts the adapter into search mode; later changes only
		// refilter.
		if (!this.searching && !this.viewReady) { // avoid starting search on startup
			NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this.getListAdapter());
			if (adapter != null) {
				adapter.startSearching();
			}
			this.searching = true;
		}

		if (this.searching) {
			NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this.getListAdapter());
			if (adapter != null) {
				adapter.getFilter().filter(newQuery);
			}

			// An empty query collapses every group; any other text expands all groups so the
			// matches are visible.
			if (newQuery.equals("")) {
				this.onCollapseAllGroups();
			} else {
				this.onExpandAllGroups();
			}
		}

		// Returning false leaves the search view's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happened on each text change, so submitting only drops focus and hides
		// the keyboard.
		this.searchView.clearFocus();
		InputMethodManager imm = (InputMethodManager) this.hostContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.searchView.getApplicationWindowToken(),
				0);
		return false;
	}

	@Override
	public boolean onClose() {
		if (this.searching) {
			NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this
					.getListAdapter());
			if (adapter != null) {
				// Groups are collapsed while the adapter still shows search results, and only then
				// does search mode end.
				this.onCollapseAllGroups();
				adapter.stopSearching();
			}
			this.searching = false;
		}

		return false;
	}

	@Override
	public void onClick(View view) {
		// Tapping the search icon enters search mode before any text is typed, using the same
		// startup guard as onQueryTextChange.
		if (view.getId() == R.id.file_tab_fragment_search) {
			if (!this.searching && !this.viewReady) { // avoid starting search on startup
				NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this.getListAdapter());
				if (adapter != null) {
					adapter.startSearching();
				}
				this.searching = true;
			}
		}
	}
	
	/**
	 * Reads through the adapter when one exists, so positions match the list as currently shown;
	 * otherwise it uses the raw lists. Any exception, such as a bad index, yields null.
	 */
	private WorkstepDocument getWorkstepAt(int groupPos, int childPos) {
		WorkstepDocument ws = null;
		try {
			NavigationDrawerWorkstepAdapter adapter;
			if ((adapter = ((NavigationDrawerWorkstepAdapter) getListAdapter())) != null) {
				ws = ((WorkstepDocument) adapter.getChild(groupPos, childPos));
			} else {
				ws = this.workstepLists.get(groupPos).get(childPos);
			}
		} catch (Exception e) {
			ws = null;
		}
		
		return ws;
	}
	
	/**
	 * Uses the same lookup rule as getWorkstepAt but resolves a group's folder; any failure
	 * returns null.
	 */
	private Folder getFolderAt(int groupPos) {
		Folder f = null;
		try {
			NavigationDrawerWorkstepAdapter adapter;
			if ((adapter = ((NavigationDrawerWorkstepAdapter) getListAdapter())) != null) {
				f = ((WorkstepDocumentList) adapter.getGroup(groupPos)).getFolder();
			} else {
				f = this.workstepLists.get(groupPos).getFolder();
			}
		} catch (Exception e) {
			f = null;
		}
		
		return f;
	}

	@Override
	public void onSelectionChanged(boolean[] selectedArray) {
		// A null selection is ignored and the previous filter is kept.
		if (selectedArray != null) {		
			this.categoryFilter = selectedArray;		
			this.applyCategoryFiltering();
		}
	}

	public void applyCategoryFiltering() {
		NavigationDrawerWorkstepAdapter adapter = ((NavigationDrawerWorkstepAdapter) this.getListAdapter());
		
		// This does nothing before an adapter exists; onActivityCreated calls it right after
		// creating one.
		if (adapter != null) {
			adapter.setCategoryFiltering(this.categoryFilter);
		}
	}
}
