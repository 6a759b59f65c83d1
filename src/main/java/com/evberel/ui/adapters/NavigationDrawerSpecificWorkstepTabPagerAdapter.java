/*
 * Backs a two-tab pager in the drawer with a task tab at position 0 and an attachment tab at
 * position 1. Construction first looks for fragments the FragmentManager already holds under
 * FragmentPagerAdapter's tag format, so restored fragments are reused instead of duplicated.
 * Missing ones are created, and each fragment receives the context. instantiateItem writes back
 * whichever instance the pager attaches, keeping tabFragments pointing at the live fragments used
 * by getItem, the title and drawable getters, and updateItem.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.AttachmentTabFragment;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.TaskTabFragment;

import java.util.ArrayList;

public class NavigationDrawerSpecificWorkstepTabPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<NavigationDrawerTabFragment> tabFragments;
    private Context context;

    public NavigationDrawerSpecificWorkstepTabPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        // Set before initializeTabFragments, which passes it to each fragment.
        this.context = context;
        initializeTabFragments(fragmentManager);
    }

    public void initializeTabFragments(FragmentManager fragmentManager) {
        tabFragments = new ArrayList<>();
        // in case the fragments are already initialized, use them instead of creating new ones
        NavigationDrawerTabFragment taskTab = (TaskTabFragment) fragmentManager.findFragmentByTag("android" +
                ":switcher:" + R.id.nav_drawer_workstep_specific_pager + ":" + 0);
        if (taskTab == null)
            taskTab = TaskTabFragment.newInstance();
        tabFragments.add(taskTab);
        NavigationDrawerTabFragment attachmentsTab = (AttachmentTabFragment) fragmentManager.findFragmentByTag
                ("android" +
                        ":switcher:" + R.id.nav_drawer_workstep_specific_pager + ":" + 1);
        if (attachmentsTab == null)
            attachmentsTab = AttachmentTabFragment.newInstance();
        tabFragments.add(attachmentsTab);

        // Reused fragments get the context too, since a restored fragment may not have it.
        for (NavigationDrawerTabFragment fragment : tabFragments)
            fragment.setContext(context);
    }

    @Override
    public NavigationDrawerTabFragment instantiateItem(ViewGroup container, int position) {
        // Returns the fragment already held by the manager under the switcher tag, or calls
        // getItem to supply one.
        NavigationDrawerTabFragment fragment = (NavigationDrawerTabFragment) super.instantiateItem(container,
                position);
        // Keeps the list in step with the instance actually attached, which can differ from the
        // one created in initializeTabFragments.
        tabFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public NavigationDrawerTabFragment getItem(int position) {
        // Out-of-range positions return null; the title and drawable getters dereference the
        // result, so they need a valid position.
        return tabFragments != null && position >= 0 && position < getCount() ? tabFragments.get(position) :
                null;
    }

    @Override
    public int getCount() {
        return tabFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getItem(position).getTitle();
    }

    protected Drawable getCompoundDrawableLeft(int position) {
        return getItem(position).getCompoundDrawableLeft();
    }

    protected Drawable getCompoundDrawableTop(int position) {
        return getItem(position).getCompoundDrawableTop();
    }

    protected Drawable getCompoundDrawableRight(int position) {
        return getItem(position).getCompoundDrawableRight();
    }

    protected Drawable getCompoundDrawableBottom(int position) {
        return getItem(position).getCompoundDrawableBottom();
    }

    public void updateItem(int position) {
        // Out-of-range positions are silently ignored.
        if (position >= 0 && position < getCount())
            tabFragments.get(position).update();
    }
}
