/*
 * AlertDialog listing in-app purchases in an expandable list with two groups: index 0 holds
 * available subscriptions and index 1 purchased items. The constructor inflates the layout and
 * installs an adapter with two empty groups. The set methods later hand each list to that adapter
 * by group index, or build a fresh adapter when none exists. update, onExpandAllGroups and
 * onCollapseAllGroups act only once both the list view and the adapter exist.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.OpenIABAdapter;

import java.util.ArrayList;

import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * 
 * Der Dialog zum Kaufen/Anzeigen von InApp Produkten
 * 
 */
public class OpenIABPurchaseDialog extends AlertDialog
{
	@SuppressLint("InflateParams")
	public OpenIABPurchaseDialog(Context context, OpenIABManager manager)
	{
		super(context);

		// The manager must be stored before the adapter is created below, since the adapter
		// receives this field's value.
		setOpenIABManager(manager);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.inapp_purchase_dialog, null);

		// If inflation yields nothing, no list view or adapter is set, and update and the expand
		// and collapse methods do nothing.
		if (layout != null)
		{
			setView(layout);

			// Aktuell stehen nur Subscriptions zur Verfuegung
			expandableListView = (ExpandableListView) layout.findViewById(R.id.inapp_dialog_expandable_listview);
			expandableListView.setGroupIndicator(context.getResources().getDrawable(R.drawable.file_group_indicator));

			ArrayList<ArrayList<Purchase>> initPurchases = new ArrayList<ArrayList<Purchase>>();
			// Two empty groups, index 0 for subscriptions and 1 for purchases, so both group
			// indexes exist before any data arrives.
			for (byte i = 0; i <= 1; i++)
			{
				initPurchases.add(new ArrayList<Purchase>());
			}

			adapter = new OpenIABAdapter(context, initPurchases, openIABManager);
			expandableListView.setAdapter((android.widget.ExpandableListAdapter) adapter);

			setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(R.string.okText), new OnClickListener()
			{
				@Override
				public void onClick(android.content.DialogInterface dialogIn, int which)
				{
					// The OK button only closes the dialog.
					dialogIn.dismiss();
				}
			});

			setTitle(getContext().getResources().getString(R.string.opt_inapp_purchase));
		}
	}

	/**
	 * Aktualisiert die Liste der InApp Produkte
	 */
	public void update()
	{
		if (adapter != null)
		{
			// Redraws the list after the adapter's lists changed in place.
			adapter.notifyDataSetChanged();
		}
	}

	public void setAvailableInAppItems(ArrayList<Purchase> inAppItemList)
	{
	}

	public void setAvailableSubscriptions(ArrayList<Purchase> subscriptionList)
	{
		if (expandableListView != null && adapter != null)
		{
			// Replaces group 0 in the existing adapter.
			adapter.setPurchaseList(subscriptionList, 0);
		}
		else
		{
			ArrayList<ArrayList<Purchase>> initPurchases = new ArrayList<ArrayList<Purchase>>();
			for (byte i = 0; i <= 1; i++)
			{
				if (i == 0)
				{
					// Rebuild path: the subscriptions become group 0 of a new adapter and group 1
					// starts empty.
					initPurchases.add(subscriptionList);
				}
				else
				{
					initPurchases.add(new ArrayList<Purchase>());
				}

			}

			adapter = new OpenIABAdapter(getContext(), initPurchases, openIABManager);
			expandableListView.setAdapter((android.widget.ExpandableListAdapter) adapter);
		}
	}

	public void setPurchasedPurchases(ArrayList<Purchase> purchasedList)
	{
		if (expandableListView != null && adapter != null)
		{
			// Replaces group 1 in the existing adapter.
			adapter.setPurchaseList(purchasedList, 1);
		}
		else
		{
			ArrayList<ArrayList<Purchase>> initPurchases = new ArrayList<ArrayList<Purchase>>();
			for (byte i = 0; i <= 1; i++)
			{
				if (i == 1)
				{
					// Rebuild path: the purchases become group 1 of a new adapter and group 0
					// starts empty.
					initPurchases.add(purchasedList);
				}
				else
				{
					initPurchases.add(new ArrayList<Purchase>());
				}

			}

			adapter = new OpenIABAdapter(getContext(), initPurchases, openIABManager);
			expandableListView.setAdapter((android.widget.ExpandableListAdapter) adapter);
		}
	}

	public OpenIABManager getOpenIABManager()
	{
		return openIABManager;
	}

	public void setOpenIABManager(OpenIABManager openIABManager)
	{
		this.openIABManager = openIABManager;
	}

	public void onExpandAllGroups()
	{
		if (expandableListView != null && adapter != null)
		{
			for (byte i = 0; i < adapter.getGroupCount(); i++)
			{
				expandableListView.expandGroup(i);
			}
		}
	}

	public void onCollapseAllGroups()
	{
		if (expandableListView != null && adapter != null)
		{
			for (byte i = 0; i < adapter.getGroupCount(); i++)
			{
				expandableListView.collapseGroup(i);
			}
		}
	}

	private OpenIABManager openIABManager;

	private ExpandableListView expandableListView;
	private OpenIABAdapter adapter;
}
