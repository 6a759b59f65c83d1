/*
 * Adapts a list of folders, each holding worksteps, to an expandable list in a navigation drawer:
 * every WorkstepDocumentList is a group and its worksteps are the children. getGroupView and
 * getChildView inflate layouts, cache their view lookups in holder objects stored as view tags,
 * and fill them from folder and workstep data, highlighting whatever matches
 * NavigationDrawer.getAktWorkstep(). Shared fields decide which groups are drawn: while one group
 * is expanded and folders are not combined, the others render as empty FrameLayouts, and folders
 * of filtered categories are hidden the same way. Search needs startSearching first to back up the
 * list, then the inner Filter searches that backup, and stopSearching restores it and rereads
 * preferences. Delete and sync taps on a child are forwarded to the WorkstepListListener.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * The ArrayAdapter superclass is given a layout but no items; all group and child data comes from
 * the items field, and the superclass supplies notifyDataSetChanged and the observer plumbing.
 */
@SuppressLint("ViewConstructor")
public class NavigationDrawerWorkstepAdapter extends ArrayAdapter<WorkstepDocumentList> implements ExpandableListAdapter,
    Filterable
{
  private final Context context;
  /**
   * List currently drawn; the filter replaces it with its results, and stopSearching puts back a
   * copy of the backup.
   */
  private ArrayList<WorkstepDocumentList> items;
  /**
   * Categories to hide, filled by setCategoryFiltering; a folder whose category equals an entry is
   * drawn as an empty view.
   */
  private ArrayList<FolderCategory> categoryFilter;
  /**
   * When true, expanding one group does not hide the other groups; startSearching forces it to
   * true and checkSharedPrefs resets it from preferences.
   */
  private boolean combineFolders;
  /**
   * The sync icon of a child is shown only when this is true and the workstep reports itself
   * syncable.
   */
  private boolean showSyncButton;
  /**
   * Set by onGroupExpanded; together with shownGroup it makes getGroupView hide every group except
   * the expanded one.
   */
  private boolean modeWorkstep = false;
  /**
   * While true, expand and collapse callbacks leave shownGroup and modeWorkstep alone, and
   * getGroupView may expand groups itself.
   */
  private boolean searching = false;
  /**
   * Copy of the items list taken in startSearching; the filter searches only this list, so nothing
   * is found before startSearching has run.
   */
  public ArrayList<WorkstepDocumentList> mItemsBackup;
  private NavigationDrawerWorkstepFilter filter;
  /**
   * Index of the group shown alone, or -1 when no single group is shown.
   */
  private int shownGroup = -1;
  /**
   * Receives remove and sync requests from the child rows.
   */
  private WorkstepListListener listener;

  /**
   * A null list is replaced by one holding a single empty WorkstepDocumentList, so the view starts
   * with one empty group instead of none. Preferences are read last so showSyncButton and
   * combineFolders are set before the first row is drawn.
   */
  public NavigationDrawerWorkstepAdapter(Context context, ArrayList<WorkstepDocumentList> items, WorkstepListListener listener)
  {
    super(context, R.layout.nav_drawer_group_item);
    this.context = context;
    if (items != null)
    {
      setItemList(items);
    }
    else
    {
      ArrayList<WorkstepDocumentList> list = new ArrayList<WorkstepDocumentList>();
      list.add(new WorkstepDocumentList());
      setItemList(list);
    }
    this.listener = listener;
    filter = new NavigationDrawerWorkstepFilter();
    checkSharedPrefs();
  }

  @SuppressLint("InflateParams")
  @Override
  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
  {
    final WorkstepDocument workstep;
    NavigationDrawerAdapterContainer.NavigationDrawerViewHolder holder;

    // A FrameLayout carries no holder tag (getGroupView returns bare FrameLayouts for hidden
    // groups), so it is inflated anew instead of reused.
    if (convertView == null || convertView instanceof FrameLayout)
    {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.nav_drawer_item, null);

      // Layout-Elemente
      holder = new NavigationDrawerAdapterContainer.NavigationDrawerViewHolder();
      holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
      holder.iconImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
      holder.progressImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
      holder.syncImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
      holder.deleteImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);
      holder.attachmentsIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);
      holder.nameText = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
      holder.requiredFlagText = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
      holder.openTasksText = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
      holder.expireDateText = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);
      holder.titleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
      holder.extraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
      holder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);
      holder.descriptionLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_description_layout);
      holder.syncProgress = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);

      convertView.setTag(holder);
    }
    else
    {
      holder = (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) convertView.getTag();
    }

    // Initialisieren
    try
    {
      // Everything below runs inside one try block; a failure anywhere stops binding and the row
      // keeps whatever the recycled view last showed.
      NavigationDrawerItem item = items.get(groupPosition).getWorkstepNavDrawerItem(childPosition);

      // Name einsetzen
      holder.nameText.setText(item.getName());

      // Je nach Notwendigkeit, lässt das Pflichtfeld einblenden
      if (item.isRequired() == false)
      {
        holder.requiredFlagText.setVisibility(View.GONE);
      }
      else
      {
        holder.requiredFlagText.setVisibility(View.VISIBLE);
        holder.requiredFlagText.bringToFront();
      }

      Drawable drawable = context.getResources().getDrawable(item.getIcon());

      // Both indicators are reset first because the view may be recycled from a row that showed
      // them.
      holder.progressImage.setVisibility(View.GONE);
      holder.attachmentsIcon.setVisibility(View.GONE);

      // An item type of -1 gets the plain style: no extra line, the item icon, black normal text
      // and the default background.
      if (item.getType() == -1)
      {
        holder.extraContainer.setVisibility(View.GONE);
        holder.nameText.setTextColor(Color.BLACK);
        holder.iconImage.setImageDrawable(drawable);
        holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        int color = context.getResources().getColor(R.color.nav_drawer_background_color);
        holder.itemContainer.setBackgroundColor(color);
      }
      else
      {
        holder.extraContainer.setVisibility(View.VISIBLE);

        // The workstep is fetched with the same group and child positions as the drawer item, so
        // both describe the same row.
        workstep = items.get(groupPosition).get(childPosition);

        // A missing thumbnail or any error while reading it falls back to the item icon without
        // the attachment badge.
        try
        {
          Thumbnail thumbnail = workstep.getFirstThumbnail();
          if (thumbnail == null || thumbnail.getThumbnail() == null)
          {
            holder.iconImage.setImageDrawable(drawable);
            holder.attachmentsIcon.setVisibility(View.GONE);
          }
          else
          {
            holder.iconImage.setImageDrawable(thumbnail.getThumbnail());
            // add Attachment-Icon
            if ((workstep.mWorkstepInfo != null) && (workstep.mWorkstepInfo.mAttachments != null)
                && (workstep.mWorkstepInfo.mAttachments.isEmpty() == false))
            {
              int color = context.getResources().getColor(R.color.attachment_indicator_color);
              holder.attachmentsIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
              holder.attachmentsIcon.setVisibility(View.VISIBLE);
            }
          }
        }
        catch (Exception e)
        {
          holder.iconImage.setImageDrawable(drawable);
          holder.attachmentsIcon.setVisibility(View.GONE);
        }

        int filterColor = context.getResources().getColor(R.color.nav_drawer_icon_color);
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without sync line
        // up.
        if (showSyncButton && workstep.isSyncable())
        {
          holder.syncImage.setVisibility(View.VISIBLE);
        }
        else
        {
          holder.syncImage.setVisibility(View.INVISIBLE);
        }
        holder.syncImage.setColorFilter(filterColor);
        Drawable statusIcon = null;
        String status = "";
        // Finished wins over rejected: a workstep with finished count 1 and rejected count 1 shows
        // as finished. If neither count is above zero, the status text stays empty and the
        // editable icon is used. If reading the counts throws, the text turns black, the status
        // stays empty and no icon is set.
        try
        {
          int color;
          if (workstep.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished) > 0)
          { // workstep is finished
            status = context.getResources().getString(R.string.workstep_finished);
            statusIcon = context.getResources().getDrawable(R.drawable.ic_workstep_list_finished);
            color = context.getResources().getColor(R.color.workstep_state_color_finished);
          }
          else if (workstep.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected) > 0)
          { // workstep is rejected
            status = context.getResources().getString(R.string.workstep_rejected);
            statusIcon = context.getResources().getDrawable(R.drawable.ic_workstep_list_rejected);
            color = context.getResources().getColor(R.color.workstep_state_color_rejected);
          }
          else
          { // workstep is editeable
            status = "";
            statusIcon = context.getResources().getDrawable(R.drawable.ic_workstep_list_editable);
            color = context.getResources().getColor(R.color.workstep_state_color_editable);
          }
          holder.openTasksText.setTextColor(color);
        }
        catch (Exception e)
        {
          holder.openTasksText.setTextColor(Color.BLACK);
        }
        // Only an empty status, meaning an editable workstep, is replaced by a task count. For 5
        // tasks of which 2 are completed, openTasks becomes 3 and the tasklistentries format
        // receives 3 and 5.
        if (status.equals("") && workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
        {
          int openTasks = 0;
          for (Task task : workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
          {
            if (task.isCompleted() == false)
            {
              ++openTasks;
            }
          }
          status = String.format(context.getString(R.string.tasklistentries), openTasks, workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
              .getTasks().size());
        }
        // A space is prepended to the status text, which sits to the right of the status drawable
        // set on the next line.
        holder.openTasksText.setText(new String(" " + status));
        holder.openTasksText.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);

        // Worksteps marking themselves forever get the fixed forever text; without workstep info
        // an empty string is put into the expiration format.
        String expString;
        if (workstep.mWorkstepInfo != null)
        {
          if (workstep.mWorkstepInfo.isForever() == true)
          {
            expString = context.getString(R.string.forever_expiration_date);
          }
          else
          {
            expString = workstep.mWorkstepInfo.getExpirationDate();
          }
        }
        else
        {
          expString = "";
        }
        String expirationDate = String.format(context.getString(R.string.expiration_date), expString);
        holder.expireDateText.setText(expirationDate);
        // The expires-soon color applies only when workstep info exists and reports expiresSoon;
        // otherwise the normal count color is set, which also undoes the color left by a recycled
        // row.
        if (workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.expiresSoon() == true)
        {
          int color = context.getResources().getColor(R.color.workstep_state_expires_soon);
          holder.expireDateText.setTextColor(color);
        }
        else
        {
          int color = context.getResources().getColor(R.color.folder_workstep_count_color);
          holder.expireDateText.setTextColor(color);
        }

        // remove Listener
        holder.deleteImage.setClickable(true);
        // The click listener is set on every bind so a recycled view never removes the workstep it
        // showed earlier; the closure captures this row's workstep.
        holder.deleteImage.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            workstep.getWorkstepId();
            listener.onRemoveWorkstepSelected(workstep);
          }
        });
        holder.deleteImage.setColorFilter(filterColor);

        // sync Listener
        holder.syncImage.setClickable(true);
        holder.syncImage.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The sync request carries ShowWorkstepListDialog as the follow-up action, and the
            // list is redrawn right after the listener returns.
            listener.onSyncWorkstepSelected(workstep, PostSyncAction.ShowWorkstepListDialog);
            notifyDataSetChanged();
          }
        });

        int color;
        // Identity comparison: only the very object returned as the current workstep gets bold
        // italic text and the selected background.
        if (workstep == NavigationDrawer.getAktWorkstep())
        {
          holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
          color = context.getResources().getColor(R.color.nav_drawer_workstep_selected);
        }
        else
        {
          holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
          color = context.getResources().getColor(R.color.nav_drawer_background_color);
        }
        holder.itemContainer.setBackgroundColor(color);
        holder.progressImage.setVisibility(View.GONE);
      }
    }
    catch (Exception e)
    {
      // Zeile bleibt unverändert, wenn die Daten nicht lesbar sind
    }

    return convertView;
  }

  @Override
  public int getGroupCount()
  {
    // A null list yields zero groups.
    return (items == null) ? 0 : items.size();
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    // Out-of-range group positions report zero children instead of throwing.
    return (items == null || items.size() == 0 || groupPosition >= items.size()) ? 0 : items.get(groupPosition).getSize();
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    return (items == null || items.size() == 0 || groupPosition >= items.size()) ? null : items.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    // Returns null for any group or child position past the end of the current list.
    return (items == null || items.size() == 0 || groupPosition >= items.size() || childPosition >= items.get(groupPosition).getSize()) ? null : items.get(groupPosition).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    // Positions serve as ids, so child ids repeat in every group.
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    return childPosition;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent)
  {
    WorkstepDocumentList list = null;
    // Example: with group 2 expanded, modeWorkstep true and combineFolders false, a request for
    // group 0 returns an empty FrameLayout, so only group 2 is visible.
    if (groupPosition != shownGroup && shownGroup != -1 && modeWorkstep && !combineFolders)
    {
      View invisible = new FrameLayout(context);
      return invisible;
    }
    else if (searching)
    {
      if (items != null && mItemsBackup != null && (items.size() != mItemsBackup.size() || mItemsBackup.size() == 1))
      {
        ((ExpandableListView) parent).expandGroup(groupPosition);
      }
    }
    else if (categoryFilter != null && !categoryFilter.isEmpty())
    {
      Folder folder = items.get(groupPosition).getFolder();
      boolean category = false;
      Iterator<FolderCategory> iter = categoryFilter.iterator();
      while (iter.hasNext())
      {
        FolderCategory cat = iter.next();
        if (cat.equals(folder.getCategory()))
        {
          category = true;
          break;
        }
      }
      if (category)
      {
        if (isExpanded)
        {
          ((ExpandableListView) parent).collapseGroup(groupPosition);
        }
        View invisible = new FrameLayout(context);
        return invisible;
      }
    }

    NavigationDrawerAdapterContainer.NavigationDrawerItemHolder holder;
    // Same reuse rule as in getChildView: bare FrameLayout placeholders have no holder and are
    // inflated anew.
    if (convertView == null || convertView instanceof FrameLayout)
    {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.nav_drawer_group_item, null);

      // Layout-Elemente
      holder = new NavigationDrawerAdapterContainer.NavigationDrawerItemHolder();
      holder.titleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_group_item_container);
      holder.extraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_group_name_layout);
      holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_group_indicators);
      holder.syncContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_group_description);
      // The holder's fields are reused for group indicators: deleteImage shows the category color,
      // attachmentsIcon the delete-after-finish mark and iconImage the expires-soon mark, as the
      // binding below sets them.
      holder.deleteImage = (ImageView) convertView.findViewById(R.id.nav_drawer_group_category_label);
      holder.attachmentsIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_group_delete_after);
      holder.iconImage = (ImageView) convertView.findViewById(R.id.nav_drawer_group_expires_soon);
      holder.nameText = (TextView) convertView.findViewById(R.id.nav_drawer_group_name);
      holder.openTasksText = (TextView) convertView.findViewById(R.id.nav_drawer_group_number_worksteps);

      convertView.setTag(holder);
    }
    else
    {
      holder = (NavigationDrawerAdapterContainer.NavigationDrawerItemHolder) convertView.getTag();
    }

    // Initialisieren
    try
    {
      list = items.get(groupPosition);
      Folder folder = list.getFolder();
      holder.nameText.setText(folder.getName());

      int filterColor = context.getResources().getColor(R.color.nav_drawer_icon_color);

      if (list.getFolder().isDeletedAfterFinish() == true)
      {
        holder.attachmentsIcon.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.attachmentsIcon.setVisibility(View.INVISIBLE);
      }
      holder.attachmentsIcon.setColorFilter(filterColor);

      int color;
      // A folder is highlighted when it contains the current workstep.
      if (list.contains(NavigationDrawer.getAktWorkstep()))
      {
        color = context.getResources().getColor(R.color.nav_drawer_workstep_selected);
      }
      else
      {
        color = context.getResources().getColor(R.color.nav_drawer_background_color);
      }

      holder.titleContainer.setBackgroundColor(color);
      // Anzahl der Worksteps einsetzen
      String counterText = context.getResources().getString(R.string.number_worksteps);
      // The counter format receives three numbers in this order: all worksteps, finished ones and
      // rejected ones.
      counterText = String.format(counterText, list.getSize(), list.getNumberOfFinishedWorksteps(), list.getNumberOfRejectedWorksteps());
      holder.openTasksText.setText(counterText);

      boolean expiresSoon = false;
      // One workstep that expires soon is enough to show the folder's mark; the loop stops at the
      // first.
      for (WorkstepDocument wd : list.getWorksteps())
      {
        if (wd.mWorkstepInfo != null && wd.mWorkstepInfo.expiresSoon())
        {
          expiresSoon = true;
          break;
        }
      }
      if (expiresSoon == true)
      {
        holder.iconImage.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.iconImage.setVisibility(View.INVISIBLE);
      }
      holder.iconImage.setColorFilter(filterColor);

      // A category color of 0 removes the label from the layout; any other value tints it.
      int categoryColor = folder.getCategory().getColor();
      if (categoryColor != 0)
      {
        holder.deleteImage.setVisibility(View.VISIBLE);
        holder.deleteImage.setColorFilter(categoryColor);
      }
      else
      {
        holder.deleteImage.setVisibility(View.GONE);
      }
    }
    catch (Exception e)
    {
      // On failure the stack trace is printed and the partly bound view is still returned.
      e.printStackTrace();
    }
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return true;
  }

  @Override
  public void onGroupExpanded(int groupPosition)
  {
    // Expanding a group outside a search records it, so the next getGroupView calls hide the other
    // groups unless folders are combined.
    if (searching == false)
    {
      modeWorkstep = true;
      shownGroup = groupPosition;
    }
  }

  @Override
  public void onGroupCollapsed(int groupPosition)
  {
    // Collapsing clears the single-group mode, so every group is drawn again; during a search
    // nothing changes.
    if (searching == false)
    {
      modeWorkstep = false;
      shownGroup = -1;
    }
  }

  @Override
  public long getCombinedChildId(long groupId, long childId)
  {
    // Both combined ids are always 0, so every group and child shares the same combined id.
    return 0;
  }

  @Override
  public long getCombinedGroupId(long groupId)
  {
    return 0;
  }

  /**
   * Stores the reference itself; later changes to the caller's list show up here.
   */
  public void setItemList(ArrayList<WorkstepDocumentList> items)
  {
    this.items = items;
  }

  public boolean isModeWorkstep()
  {
    return modeWorkstep;
  }

  public void setModeWorkstep(boolean modeWorkstep)
  {
    this.modeWorkstep = modeWorkstep;
  }

  /**
   * Both values come from default shared preferences with defaults from resources; any failure
   * sets the sync button on and folder combining off.
   */
  public void checkSharedPrefs()
  {
    try
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      Resources resources = context.getResources();
      showSyncButton = preferences.getBoolean(resources.getString(R.string.pref_key_show_sync_button), resources
          .getBoolean(R.bool.pref_default_show_sync_button));
      combineFolders = preferences.getBoolean(resources.getString(R.string.pref_key_combine_folder), resources
          .getBoolean(R.bool.pref_default_combine_folder));
    }
    catch (Exception e)
    {
      showSyncButton = true;
      combineFolders = false;
    }
  }

  /**
   * Forcing combineFolders keeps getGroupView from hiding groups while results are shown. The
   * backup copies the list but not the folder objects in it.
   */
  public void startSearching()
  {
    searching = true;
    combineFolders = true;
    if (items != null)
    {
      mItemsBackup = new ArrayList<WorkstepDocumentList>(items);
    }
    shownGroup = -1;
    notifyDataSetChanged();
  }

  public void stopSearching()
  {
    // Preferences are reread first so combineFolders returns to the user's setting after
    // startSearching forced it on. mItemsBackup keeps its contents after this call.
    checkSharedPrefs();
    searching = false;
    if (mItemsBackup != null)
    {
      items = new ArrayList<WorkstepDocumentList>(mItemsBackup);
    }
    notifyDataSetChanged();
  }

  public void setShownGroup(int groupPosition)
  {
    // The position is checked against the current list, which during a search is the filtered one.
    if (groupPosition >= 0 && groupPosition < items.size())
    {
      if (searching)
      {
        // While searching, the filtered position is turned into the index of the equal folder in
        // the backup; the filter builds new folder lists, so this relies on
        // WorkstepDocumentList.equals, and when none matches shownGroup stays unchanged.
        WorkstepDocumentList list = (WorkstepDocumentList) getGroup(groupPosition);
        if (mItemsBackup != null)
        {
          // while searching, the shown group is the position in the unfiltered list
          for (int i = 0; i < mItemsBackup.size(); i++)
          {
            if (list.equals(mItemsBackup.get(i)))
            {
              shownGroup = i;
              break;
            }
          }
        }
        else
        {
          shownGroup = groupPosition;
        }
      }
      else
      {
        shownGroup = groupPosition;
      }
    }
  }

  public int getShownGroup()
  {
    return shownGroup;
  }

  @Override
  public void notifyDataSetInvalidated()
  {
    super.notifyDataSetInvalidated();
  }

  @Override
  public NavigationDrawerWorkstepFilter getFilter()
  {
    // The filter is created in the constructor; the fallback instance is not stored, so each call
    // would return a fresh one if the field were null.
    return filter == null ? new NavigationDrawerWorkstepFilter() : filter;
  }

  /**
   * Entries that are false name categories to hide; index i maps to entry i of the activity's
   * FolderCategoryList, so the context must be a DocumentImage. For [true, false, true], only
   * category 1 is filtered. A null array leaves the current filter as it is.
   */
  public void setCategoryFiltering(boolean[] category)
  {
    if (category != null)
    {
      categoryFilter = new ArrayList<FolderCategory>();
      FolderCategoryList list = ((DocumentImage) context).getFolderCategoryList();
      for (byte i = 0; i < category.length; i++)
      {
        if (category[i] == false)
        {
          categoryFilter.add(list.get(i));
        }
      }
      notifyDataSetChanged();
    }
  }

  /**
   * <p>
   * Klasse zum Filtern der Dokumentliste
   * 
   */
  public class NavigationDrawerWorkstepFilter extends Filter
  {
    private NavigationDrawerWorkstepAdapter adapter;

    public NavigationDrawerWorkstepFilter()
    {
      adapter = NavigationDrawerWorkstepAdapter.this;
    }

    /**
     * Android runs this on a worker thread and publishResults on the main thread, so only the
     * result list is built here and the adapter's items are swapped later.
     */
    @Override
    protected FilterResults performFiltering(CharSequence searchFilter)
    {
      FilterResults results = new FilterResults();

      // Both the search text and each workstep name are lowercased with the default locale, making
      // the match case-insensitive.
      searchFilter = searchFilter == null ? null : searchFilter.toString().toLowerCase(Locale.getDefault());

      // search for matching entries
      ArrayList<WorkstepDocumentList> mArrayList;
      // Without a backup the results keep their default null values, and publishResults then sets
      // a null list, which getGroupCount shows as zero groups.
      if (adapter.mItemsBackup != null)
      {
        mArrayList = new ArrayList<WorkstepDocumentList>(adapter.mItemsBackup);
      }
      else
      {
        mArrayList = null;
      }
      if (mArrayList != null && !mArrayList.isEmpty())
      {
        // Filterkriterium ist leer, zurücksetzen
        if (searchFilter == null || searchFilter.length() == 0)
        {
          // The count stays 0 even though values hold the full backup copy; publishResults uses
          // only values.
          results.count = 0;
          results.values = mArrayList;
        }
        else
        {
          ArrayList<WorkstepDocumentList> matchingList = new ArrayList<WorkstepDocumentList>();

          // search worksteps in each folder
          for (WorkstepDocumentList list : mArrayList)
          {
            Folder currFolder = list.getFolder();
            // Each folder gets a new list holding the same folder but only its matching worksteps,
            // so filtered groups are never the backup's objects.
            WorkstepDocumentList addWorksteps = new WorkstepDocumentList(currFolder);

            for (WorkstepDocument workstep : list.getWorksteps())
            {
              // A non-empty label replaces the workstep name for matching: a workstep named
              // "contract" labelled "lease" is found by "lea" but not by "contr".
              String workstepName = workstep.mWorkstepName;
              if (workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.mWorkstepLabel != null)
              {
                if (workstep.mWorkstepInfo.mWorkstepLabel.equals("") == false)
                {
                  workstepName = workstep.mWorkstepInfo.mWorkstepLabel;
                }
              }


              // The contains check keeps a workstep from being added twice to the same folder
              // result.
              if (workstepName.toLowerCase(Locale.getDefault()).contains(searchFilter) && !addWorksteps.contains(workstep))
              {
                addWorksteps.add(workstep);
              }
            }

            // Folders without a match are left out, so the filtered list can hold fewer groups
            // than the backup.
            if (!addWorksteps.isEmpty())
            {
              if (!matchingList.contains(addWorksteps))
              {
                matchingList.add(addWorksteps);
              }
            }
          }

          results.count = matchingList.size();
          results.values = matchingList;
        }
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
      try
      {
        // Values are cast unchecked to the folder list type; any exception while setting or
        // refreshing is only printed.
        adapter.setItemList((ArrayList<WorkstepDocumentList>) results.values);
        adapter.notifyDataSetChanged();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
