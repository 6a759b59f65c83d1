/*
 * Stand-in: the app's own ExpandableListFragment, which its code places in the support library's
 * package but which no support library release holds. Written from its one caller,
 * WorkstepDocumentTabFragment: a support Fragment that shows an ExpandableListView, like
 * ListFragment does for a ListView.
 */
package android.support.v4.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment whose view, made by the subclass's onCreateView, holds an ExpandableListView with the
 * id {@code @android:id/list}. Child clicks and long clicks on groups and children are handed to
 * the overridable onChildItemClick, onChildItemLongClick and onGroupItemLongClick.
 */
public class ExpandableListFragment extends Fragment {

	private ExpandableListView mList;
	private ExpandableListAdapter mAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList = (ExpandableListView) view.findViewById(android.R.id.list);
		if (mList == null)
			return;
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return onChildItemClick(parent, v, groupPosition, childPosition, id);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				long packed = mList.getExpandableListPosition(position);
				int group = ExpandableListView.getPackedPositionGroup(packed);
				if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
					return onChildItemLongClick(mList, v, group, ExpandableListView.getPackedPositionChild(packed), id);
				return onGroupItemLongClick(mList, v, group, id);
			}
		});
		if (mAdapter != null)
			mList.setAdapter(mAdapter);
	}

	public ExpandableListView getListView() {
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null)
			mList.setAdapter(adapter);
	}

	public ExpandableListAdapter getListAdapter() {
		return mAdapter;
	}

	/** @return the drawable shown beside each group; none unless a subclass gives one */
	public Drawable getGroupIndicator() {
		return null;
	}

	public void setGroupIndicator(Drawable indicator) {
		if (mList != null)
			mList.setGroupIndicator(indicator);
	}

	public void setIndicatorBounds(int left, int right) {
		if (mList != null)
			mList.setIndicatorBounds(left, right);
	}

	public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	public boolean onChildItemLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	public boolean onGroupItemLongClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}
}
