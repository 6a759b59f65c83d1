/*
 * Builds the fragment list behind the drawer's tab ViewPager: workstep documents first, templates
 * second only when a boolean resource enables them, sync states last. For each tab it first looks
 * up a fragment the FragmentManager already holds, so restored instances are reused rather than
 * duplicated. Position 0 is cast to WorkstepDocumentTabFragment and every other position to
 * NavigationDrawerTabFragment, so the title, drawable and update methods depend on this order.
 * instantiateItem stores the fragment the manager actually returns.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.SyncStateTabFragment;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.ArrayList;

public class NavigationDrawerTabPagerAdapter extends FragmentPagerAdapter
{
	private ArrayList<Fragment> fragments;
	private Context context;

	public NavigationDrawerTabPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		this.context = context;
		initializeTabFragments(fm);
	}
	
	public void initializeTabFragments(FragmentManager fm)
	{
		// initialize pager with the needed fragments
		fragments = new ArrayList<>();
		
		// workstep fragment
		String tag = "android:switcher" + ":" + R.id.nav_drawer_workstep_pager + ":0";
		// The "android:switcher:<pager id>:<position>" tag matches the one FragmentPagerAdapter
		// gives fragments it adds with the default item id, which equals the position.
		WorkstepDocumentTabFragment wsTabFragment = (WorkstepDocumentTabFragment)fm.findFragmentByTag(tag);
		if(wsTabFragment == null)
			wsTabFragment = WorkstepDocumentTabFragment.newInstance();
		fragments.add(wsTabFragment);
		
		// template fragment
		if(context.getResources().getBoolean(R.bool.pref_default_enable_template_usage))
		{
			// The template tab only exists when the resource flag is true; it then always sits at
			// position 1.
			tag = "android:switcher" + ":" + R.id.nav_drawer_workstep_pager + ":1";
			TemplateTabFragment tTabFragment = (TemplateTabFragment)fm.findFragmentByTag(tag);
			if(tTabFragment == null)
				tTabFragment = TemplateTabFragment.newInstance();
			fragments.add(tTabFragment);
		}
		
		// sync state fragment
		tag = "android:switcher" + ":" + R.id.nav_drawer_workstep_pager + ":" + fragments.size();
		// The sync tab's position is the list size at this point. With templates the list has two
		// entries, giving ":2"; without them it gets ":1".
		SyncStateTabFragment ssTabFragment = (SyncStateTabFragment)fm.findFragmentByTag(tag);
		if(ssTabFragment == null)
			ssTabFragment = SyncStateTabFragment.newInstance();
		fragments.add(ssTabFragment);
		
		// set context for fragments
		int count = 0;
		// Only index 0 takes the WorkstepDocumentTabFragment path. The cast in the other branch
		// requires the template and sync-state fragments to be NavigationDrawerTabFragment
		// instances.
		for (Fragment fragment : fragments)
		{
			if(count == 0)
				((WorkstepDocumentTabFragment)fragment).setContext(context);
			else
				((NavigationDrawerTabFragment)fragment).setContext(context);
			
			++count;
		}
	}
	
	@Override
	public Fragment instantiateItem(ViewGroup container, int position)
	{
		Fragment createdFragment = (Fragment)super.instantiateItem(container, position);
	    // super.instantiateItem returns an existing fragment found by tag, or calls getItem.
	    // Storing its result keeps updateItem and the getters pointed at the attached instance.
	    fragments.set(position, createdFragment);
	    return createdFragment;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Positions outside 0..count-1 give null instead of throwing.
		if(fragments == null || position < 0 || position >= getCount())
			return null;
		
		return fragments.get(position);
	}
	
	@Override
	public int getCount()
	{
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// The same split as in initializeTabFragments: position 0 is the workstep tab, everything
		// else goes through the shared base type.
		return position == 0 ?
				((WorkstepDocumentTabFragment)getItem(position)).getTitle() :
				((NavigationDrawerTabFragment)getItem(position)).getTitle();
	}
	
	protected Drawable getCompoundDrawableLeft(int position)
	{
		return position == 0 ?
				((WorkstepDocumentTabFragment)getItem(position)).getCompoundDrawableLeft() :
				((NavigationDrawerTabFragment)getItem(position)).getCompoundDrawableLeft();
	}
	
	protected Drawable getCompoundDrawableTop(int position)
	{
		return position == 0 ?
				((WorkstepDocumentTabFragment)getItem(position)).getCompoundDrawableTop() :
				((NavigationDrawerTabFragment)getItem(position)).getCompoundDrawableTop();
	}
	
	protected Drawable getCompoundDrawableRight(int position)
	{
		return position == 0 ?
				((WorkstepDocumentTabFragment)getItem(position)).getCompoundDrawableRight() :
				((NavigationDrawerTabFragment)getItem(position)).getCompoundDrawableRight();
	}
	
	protected Drawable getCompoundDrawableBottom(int position)
	{
		return position == 0 ?
				((WorkstepDocumentTabFragment)getItem(position)).getCompoundDrawableBottom() :
				((NavigationDrawerTabFragment)getItem(position)).getCompoundDrawableBottom();
	}
	
	public void updateItem(int position)
	{
		// Out-of-range positions are ignored, so callers need not check the template flag before
		// asking for the last tab.
		if(position < 0 || position >= getCount())
			return;
		
		if(position == 0)
			((WorkstepDocumentTabFragment)fragments.get(position)).update();
		else
			((NavigationDrawerTabFragment)fragments.get(position)).update();
	}
}
