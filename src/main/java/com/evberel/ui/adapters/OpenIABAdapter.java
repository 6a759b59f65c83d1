/*
 * Shows in-app purchase items in an expandable list with two groups: group 0 lists subscriptions
 * that can be bought, and group 1 lists items already purchased. The adapter holds one Purchase
 * list per group and reads each item's title, description and price from the OpenIABManager
 * inventory. Group and child rows are inflated from layouts, and their views are cached in holder
 * objects. A subscription row in the available group gets a click handler that starts the purchase
 * flow through the manager's helper. Items whose SKU contains "_signature_" are disabled while any
 * purchased item also has such a SKU.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.inapp.openiab.IABConfig;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature_sdk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Rows are inflated with a null parent, which the InflateParams lint check would otherwise flag.
 */
@SuppressLint("InflateParams")
public class OpenIABAdapter extends ArrayAdapter<ArrayList<Purchase>> implements ExpandableListAdapter
{
	/**
	 * These are the group indices: position 0 of the outer list holds available subscriptions and
	 * position 1 holds purchased items. getGroupView and getChildView switch on these values.
	 * MAX_INDEX equals the highest group index.
	 */
	public final static byte AVAILABLE_SUBSCRIPTIONS = 0x00;
	public final static byte PURCHASED_ITEMS = 0x01;
	public final static byte MAX_INDEX = 0x01;


	/**
	 * Each inner list holds one group's Purchase entries. An inner list may be null, which
	 * getChildrenCount and getChild treat as empty. The setter stores the caller's list itself.
	 */
	private ArrayList<ArrayList<Purchase>> inAppPurchaseItems;
	/**
	 * Supplies SKU details through getInventory(). It also supplies the helper, activity and
	 * finished-listener used when a purchase is launched.
	 */
	private OpenIABManager openIABManager;

	public OpenIABAdapter(Context context, ArrayList<ArrayList<Purchase>> inAppPurchaseItems, OpenIABManager openIABManager)
	{
		// Rows are inflated in getGroupView and getChildView, not through ArrayAdapter's getView.
		super(context, R.layout.inapp_purchase_group);

		setInAppPurchaseItems(inAppPurchaseItems);
		setOpenIABManager(openIABManager);
	}

	public void setInAppPurchaseItems(ArrayList<ArrayList<Purchase>> inAppPurchaseItems)
	{
		this.inAppPurchaseItems = inAppPurchaseItems;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		InAppItemGroupContainer container;
		View vi;
		// A recycled view carries its InAppItemGroupContainer in its tag, so the findViewById
		// lookups run only when a new row is inflated.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.inapp_purchase_group, null);

			container = new InAppItemGroupContainer();
			container.mGroupIcon = (ImageView) vi.findViewById(R.id.inapp_purchase_group_icon);
			container.mGroupTitle = (TextView) vi.findViewById(R.id.inapp_purchase_group_title);
			container.mChildInGroupCount = (TextView) vi.findViewById(R.id.inapp_purchase_group_number_items);

			vi.setTag(container);
		}
		else
		{
			vi = convertView;
			container = (InAppItemGroupContainer) vi.getTag();
		}

		// Only the two known groups get a title here. Any other position keeps whatever text the
		// view already holds.
		switch (groupPosition)
		{
		case AVAILABLE_SUBSCRIPTIONS:
			container.mGroupTitle.setText(getContext().getResources().getString(R.string.inapp_dialog_available_subscriptions));
			break;
		case PURCHASED_ITEMS:
			container.mGroupTitle.setText(getContext().getResources().getString(R.string.inapp_dialog_purchased_inapp_items));
			break;
		default:
			break;
		}
		// The count comes from getChildrenCount, so a null or missing group shows 0. For example,
		// three purchases in group 1 format the inapp_available_item_count string with 3.
		container.mChildInGroupCount.setText(String.format(getContext().getResources().getString(R.string.inapp_available_item_count), this.getChildrenCount(groupPosition)));

		return vi;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		InAppItemContainer container;
		View vi;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.inapp_purchase_item, null);

			container = new InAppItemContainer();
			container.mContainer = (RelativeLayout) vi.findViewById(R.id.inapp_purchase_item_container);
			container.mItemTitle = (TextView) vi.findViewById(R.id.inapp_purchase_item_title);
			container.mItemDescription = (TextView) vi.findViewById(R.id.inapp_purchase_item_description);
			container.mPurchaseTime = (TextView) vi.findViewById(R.id.inapp_purchase_item_purchase_time);
			container.mPurchaseState = (TextView) vi.findViewById(R.id.inapp_purchase_item_purchase_state);
			container.mItemTypeText = (TextView) vi.findViewById(R.id.inapp_purchase_item_type_text);
			container.mItemType = (ImageView) vi.findViewById(R.id.inapp_purchase_item_type);
			container.mBuyButton = (Button) vi.findViewById(R.id.inapp_purchase_item_buy_button);

			vi.setTag(container);
		}
		else
		{
			vi = convertView;
			container = (InAppItemContainer) vi.getTag();
		}

		// If anything in the binding below throws, the exception is printed and the view is
		// returned with only the fields set before the failure.
		try
		{
			// Captured so the click listener reads the adapter's manager at click time rather than
			// at bind time.
			final OpenIABAdapter adapter = this;
			Purchase item = inAppPurchaseItems.get(groupPosition).get(childPosition);

			// Only items of type "subs" set the icon, type text and view visibility in the switch
			// below.
			String itemType = item.getItemType();
			boolean showBuyButton = false;
			switch (groupPosition)
			{
			// Available subscriptions show the buy button and hide purchase time and state. They
			// are also the only rows that get a click listener.
			case AVAILABLE_SUBSCRIPTIONS:
				// show subscriptions
				if (itemType.equals("subs"))
				{
					showBuyButton = true;

					container.mItemType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_inapp_subscription));
					container.mBuyButton.setVisibility(View.VISIBLE);
					container.mPurchaseTime.setVisibility(View.GONE);
					container.mPurchaseState.setVisibility(View.GONE);
					container.mItemTypeText.setText(getContext().getResources().getString(R.string.inapp_item_type_inapp_item_subscription));
				}
				break;
			// Purchased subscriptions hide the buy button and show purchase time and state.
			// showBuyButton stays false, so no listener is attached here.
			case PURCHASED_ITEMS:
				// show subscriptions
				if (itemType.equals("subs"))
				{
					container.mItemType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_inapp_subscription));
					container.mBuyButton.setVisibility(View.GONE);
					container.mPurchaseTime.setVisibility(View.VISIBLE);
					container.mPurchaseState.setVisibility(View.VISIBLE);
					container.mItemTypeText.setText(getContext().getResources().getString(R.string.inapp_item_type_inapp_item_subscription));
				}
				break;
			default:
				break;
			}

			SkuDetails skuDetails = openIABManager.getInventory().getSkuDetails(item.getSku());
			String skuTitle = skuDetails.getTitle();
			// The cropped title may be null, in which case the full store title is shown.
			String croppedTitle = OpenIABManager.getCroppedSKUTitle(skuTitle);
			if (croppedTitle == null)
			{
				croppedTitle = skuTitle;
			}
			container.mItemTitle.setText(croppedTitle);
			container.mItemDescription.setText(skuDetails.getDescription());

			// The button and the whole row are both disabled when canPurchaseItem refuses the
			// item.
			boolean canClick = canPurchaseItem(groupPosition, childPosition);

			container.mBuyButton.setEnabled(canClick);
			vi.setEnabled(canClick);
			container.mBuyButton.setText(skuDetails.getPrice());
			// The Purchase is stored on the button, so the click handler reads the item bound to
			// this row at click time, not the one bound when the listener was created.
			container.mBuyButton.setTag(item);
			if (showBuyButton)
			{
				// The listener sits on the row container. v is that container, so findViewById
				// locates its buy button and the tagged Purchase.
				container.mContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final OpenIABManager openIABManager = adapter.getOpenIABManager();
						// Nothing happens unless both the manager and its helper exist.
						if (openIABManager != null && openIABManager.getOpenIABHelper() != null)
						{
							View inAppContainer = v.findViewById(R.id.inapp_purchase_item_buy_button);
							Purchase item = (Purchase) inAppContainer.getTag();
							SkuDetails skuDetails = openIABManager.getInventory().getSkuDetails(item.getSku());
							String itemType = item.getItemType();
							if (item != null)
							{
								skuDetails.getSku();
								// subscription
								if (itemType.equals("subs"))
								{
									// request a "payload" for the product
									String payload = IABConfig.generateSKUPayloadString(item.getSku());
									// Only "subs" items launch a purchase. The request carries a
									// payload generated from the SKU, plus the manager's activity
									// and purchase-finished listener.
									openIABManager.getOpenIABHelper().launchPurchaseFlow(openIABManager.getActivity(), item.getSku(), itemType,
											60061329, openIABManager.getPurchaseFinishedListener(), payload);
								}
							}
						}
					}
				});

			}
			// The time is formatted in the locale's default date-time style. Rows show it only
			// while the time view is visible.
			Date purchaseTime = new Date(item.getPurchaseTime());
			DateFormat df = DateFormat.getDateTimeInstance();
			String dateString = (df != null) ? df.format(purchaseTime) : purchaseTime.toLocaleString();
			container.mPurchaseTime.setText(String.format(getContext().getResources().getString(R.string.inapp_purchased_item_purchaseTime), dateString));

			// States 0, 1 and 2 select the purchased, canceled and refunded strings. Any other
			// value formats the state string with null.
			int state = item.getPurchaseState();
			String purchaseState = null;
			if (state == 0)
			{
				purchaseState = getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_purchased);
			}
			else if (state == 1)
			{
				purchaseState = getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_canceled);
			}
			else if (state == 2)
			{
				purchaseState = getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState_refunded);
			}
			container.mPurchaseState.setText(String.format(getContext().getResources().getString(R.string.inapp_purchased_item_purchaseState), purchaseState));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return vi;
	}

	@Override
	public int getCount()
	{
		// This counts groups, not purchases, so ArrayAdapter callers see one entry per group.
		return (inAppPurchaseItems == null) ? 0 : inAppPurchaseItems.size();
	}

	/**
	 * The list is replaced only for an index inside the existing outer list, so groups cannot be
	 * added this way. notifyDataSetChanged runs in every case; for example, index 5 with two
	 * groups only refreshes the view.
	 */
	public void setPurchaseList(ArrayList<Purchase> purchaseList, int groupIndex)
	{
		if (inAppPurchaseItems != null && groupIndex >= 0 && groupIndex < inAppPurchaseItems.size())
		{
			inAppPurchaseItems.set(groupIndex, purchaseList);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return ((inAppPurchaseItems == null) ? 0 : inAppPurchaseItems.size());
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A negative, out-of-range or null group counts as having 0 children.
		return (inAppPurchaseItems == null ? 0 : ((groupPosition < 0 || groupPosition >= inAppPurchaseItems.size() || inAppPurchaseItems.get(groupPosition) == null) ? 0 : inAppPurchaseItems
				.get(groupPosition).size()));
	}

	@Override
	public ArrayList<Purchase> getGroup(int groupPosition)
	{
		// Unlike getChild, this does no range check, so the position must be a valid group index.
		return (inAppPurchaseItems == null) ? null : inAppPurchaseItems.get(groupPosition);
	}

	@Override
	public Purchase getChild(int groupPosition, int childPosition)
	{
		// Returns null instead of throwing when either position falls outside the lists or the
		// group is null.
		return (inAppPurchaseItems == null ? null : ((groupPosition < 0 || groupPosition >= inAppPurchaseItems.size()) ? null : (inAppPurchaseItems.get(groupPosition) == null
				|| childPosition < 0 || childPosition >= inAppPurchaseItems.get(groupPosition).size() ? null : inAppPurchaseItems.get(groupPosition).get(childPosition))));
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Every group and child reports id 0, as do the combined ids below.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Every child is selectable here. Blocked purchases rely on the disabled row and button
		// set in getChildView.
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId)
	{
		return 0;
	}

	public OpenIABManager getOpenIABManager()
	{
		return openIABManager;
	}

	public void setOpenIABManager(OpenIABManager openIABManager)
	{
		this.openIABManager = openIABManager;
	}

	/**
	 * Returns true unless the item's SKU contains "_signature_" and at least one purchased item's
	 * SKU does too. For example, once a signature item is in group 1, every signature SKU is
	 * refused, including that purchased row. If a lookup throws, the result stays true.
	 */
	private boolean canPurchaseItem(final int groupPosition, final int childPosition)
	{
		boolean canPurchase = true;
		try
		{

			Purchase item = inAppPurchaseItems.get(groupPosition).get(childPosition);
			SkuDetails skuDetails = openIABManager.getInventory().getSkuDetails(item.getSku());
			// only signature items are limited
			if(skuDetails.getSku().contains("_signature_"))
			{
				// disable purchasing an item if we have already one signature-item
				for(Purchase purchasedItem : inAppPurchaseItems.get(PURCHASED_ITEMS))
				{
					SkuDetails details = openIABManager.getInventory().getSkuDetails(purchasedItem.getSku());
					if(details.getSku().contains("_signature_"))
					{
						canPurchase = false;
						break;
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return canPurchase;
	}

	/**
	 * View holders stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class InAppItemGroupContainer
	{
		public ImageView mGroupIcon;
		public TextView mGroupTitle;
		public TextView mChildInGroupCount;
	}

	public static class InAppItemContainer
	{
		public RelativeLayout mContainer;
		public TextView mItemTitle;
		public TextView mItemDescription;
		public TextView mPurchaseTime;
		public TextView mPurchaseState;
		public TextView mItemTypeText;
		public ImageView mItemType;
		public Button mBuyButton;
	}
}
