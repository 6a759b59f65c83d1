package com.evberel.ui;

import android.annotation.SuppressLint;

import com.evberel.enums.SyncState;
import com.evberel.enums.TaskType;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;

/**
 * Encapsulates all data needed for all entries contained in the navigation
 * drawer.
 */
@SuppressLint("ParcelCreator")
public class NavigationDrawerItem {

	/**
	 * Template of item (may be null)
	 */
	private Template mTemplate;

	/**
	 * Use workstep data (may be null)
	 */
	private WorkstepDocument mWorkstep;

	/**
	 * WorkstepSyncState of item (may be null)
	 */
	private WorkstepSyncState mSyncState;

	/**
	 * Attachment of item (may be null)
	 */
	private Attachment mAttachment;

	/**
	 * ID of item.
	 */
	private String mID;

	/**
	 * icon ID of item.
	 */
	private int mIcon;

	/**
	 * Name of item.
	 */
	private String mName;

	/**
	 * Progress icon ID of item.
	 */
	private int mProgressIcon;

	/**
	 * required flag for item.
	 */
	private boolean mIsRequired;

	/**
	 * Type of item: -1 empty, 0 workstep, 1 template, 2 sync state, 3 task,
	 * 4 attachment.
	 */
	private byte mType;

	/**
	 * Constructor for navigation drawer item.
	 * 
	 * @param id
	 *            The ID of item.
	 * @param icon
	 *            The icon ID of item.
	 * @param name
	 *            The name of item.
	 * @param progressIcon
	 *            The progress icon ID of item.
	 */
	public NavigationDrawerItem(String id, int icon, String name,
			int progressIcon, boolean isRequired, byte type) {

		mID = id;
		mIcon = icon;
		mName = name;
		mProgressIcon = progressIcon;
		mIsRequired = isRequired;
		mType = type;
	}

	/**
	 * Constructor for empty navigation drawer item.
	 */
	public NavigationDrawerItem() {
		this((byte) -1);
	}

	/**
	 * Constructor for empty navigation drawer item with type.
	 */
	public NavigationDrawerItem(byte type) {
		// Empty item with a blank ID, the no_entries text and progress -1. The text is read
		// through DocumentImage.getAppContext(), so that context must be available when this runs;
		// a null result would throw here.
		this("", R.drawable.ic_workstep_list_rejected,
				DocumentImage
						.getAppContext()
						.getResources()
						.getString(R.string.no_entries), -1, false, type);
	}

	/**
	 * Constructor for workstep navigation drawer item.
	 * 
	 * @param workstep
	 *            The workstep associated with this navigation drawer item.
	 */
	public NavigationDrawerItem(WorkstepDocument workstep) {
		// Type 0 item. The name starts as mWorkstepName and may be replaced by the owner label
		// below.
		this(workstep.getWorkstepId(), R.drawable.icon_transparent,
				workstep.mWorkstepName,
				R.drawable.ic_workstep_list_finished,
				false, NavigationDrawerTabFragment.M_MODE_FILES);

		setWorkstep(workstep);

		if (workstep.mWorkstepInfo != null) {
			String workstepLabelByOwner = workstep.mWorkstepInfo.mWorkstepLabel;

			// The owner label replaces the workstep name only when it is non-null, not empty and
			// not a single space. A label of two spaces still replaces it.
			if (workstepLabelByOwner != null
					&& !workstepLabelByOwner.equals("")
					&& !workstepLabelByOwner.equals(" "))
				setName(workstepLabelByOwner);
		}
	}

	/**
	 * Constructor for attachment navigation drawer item.
	 * 
	 * @param attachment
	 *            The attachment associated with this navigation drawer item.
	 */
	public NavigationDrawerItem(Attachment attachment,
			WorkstepDocument associatedWorkstep) {
		// A type 4 item keeps both the attachment and the workstep passed with it, stored as
		// given.
		this(attachment.getDocID(), R.drawable.tab_attach,
				attachment.getFilename(), -1, false, NavigationDrawerTabFragment.M_MODE_ATTACHMENTS);

		setAttachment(attachment);
		setWorkstep(associatedWorkstep);
	}

	/**
	 * Constructor for template navigation drawer item.
	 * 
	 * @param template
	 *            The template associated with this navigation drawer item.
	 */
	public NavigationDrawerItem(Template template) {
		// Template items use the original workstep ID as their ID.
		this(template.getOriginalWorkstepId(), R.drawable.icon_transparent,
				template.getName(), -1, false, NavigationDrawerTabFragment.M_MODE_TEMPLATE);

		setTemplate(template);
	}

	/**
	 * Constructor for workstepSyncState navigation drawer item.
	 * 
	 * @param workstepSyncState
	 *            The workstepSyncState associated with this navigation drawer
	 *            item.
	 */
	public NavigationDrawerItem(WorkstepSyncState workstepSyncState) {
		// The value from getProgress() is stored as the progress icon.
		this(workstepSyncState.getSyncStateId(), R.drawable.icon_transparent,
				workstepSyncState.getTitle(), workstepSyncState.getProgress(),
				false, NavigationDrawerTabFragment.M_MODE_SYNC);

		setWorkstep(workstepSyncState.getWorkstepDocument());
		setSyncState(workstepSyncState);
		
		// Only these four states change the icon. Any other state keeps icon_transparent from the
		// chained constructor.
		if (workstepSyncState.getSyncState() == SyncState.error) {
			setIcon(R.drawable.btn_sync_state_error);
		} else if (workstepSyncState.getSyncState() == SyncState.unsynced) {
			setIcon(R.drawable.btn_sync_state_unsynced);
		} else if (workstepSyncState.getSyncState() == SyncState.downloading) {
			setIcon(R.drawable.btn_sync_more);
		} else if (workstepSyncState.getSyncState() == SyncState.syncing) {
			setIcon(R.drawable.btn_sync_state_ok);
		}
	}

	/**
	 * Constructor for task navigation drawer item.
	 * 
	 * @param task
	 *            The task associated with this navigation drawer item.
	 */
	public NavigationDrawerItem(Task task) {

		// This constructor does not chain to another, so mTemplate, mWorkstep, mSyncState and
		// mAttachment stay null, and every field shown is set through the setters below.
		int icon = -1;

		int progressIcon = -1;

		setId(task.mID);
		setName(task.mDisplayName);

		if (task.mType == TaskType.FillFormsGroup) {
			icon = R.drawable.btn_task_fillforms;

			// Percentage bands: 0 or below gives the undone icon, exactly 100 the done icon, and
			// anything else the in-progress one. Both 50 and 120 land on in-progress.
			if (task.getFinishPercentage() <= 0)
				progressIcon = R.drawable.btn_task_fillforms_undone;
			else if (task.getFinishPercentage() == 100)
				progressIcon = R.drawable.btn_task_fillforms_done;
			else
				progressIcon = R.drawable.btn_task_fillforms_inprogress;

		} else if (task.mType == TaskType.SignField) {
			icon = R.drawable.btn_task_sign;

			// Unlike the other task types, an unfinished sign task gets icon_transparent instead
			// of keeping -1.
			if (task.isCompleted())
				progressIcon = R.drawable.btn_task_ok;
			else
				progressIcon = R.drawable.icon_transparent;

		} else if (task.mType == TaskType.AddAttachment) {
			icon = R.drawable.ic_action_attach;

			if (task.isCompleted())
				progressIcon = R.drawable.btn_task_ok;

		} else if (task.mType == TaskType.AppendPages) {
			icon = R.drawable.btn_task_attachment;

			if (task.isCompleted())
				progressIcon = R.drawable.btn_task_ok;

		} else if (task.mType == TaskType.ConfirmReading) {
			icon = R.drawable.btn_task_confirm_read;

			if (task.isCompleted())
				progressIcon = R.drawable.btn_task_ok;

		} else if (task.isCompleted()) {
			// Reached only for task types not listed above. Their icon stays -1, and only
			// completion sets a progress icon.
			progressIcon = R.drawable.btn_task_ok;
		}

		setIcon(icon);
		setProgressIcon(progressIcon);
		setRequired(task.mIsRequired);
		setType(NavigationDrawerTabFragment.M_MODE_TASKS);
	}

	/**
	 * mID get method.
	 * 
	 * @return mID.
	 */
	public String getId() {
		return mID;
	}

	/**
	 * mID set method.
	 * 
	 * @param id
	 *            The new mID value.
	 */
	public void setId(String id) {
		mID = id;
	}

	/**
	 * mIcon get method.
	 * 
	 * @return mIcon.
	 */
	public int getIcon() {
		return mIcon;
	}

	/**
	 * mIcon set method.
	 * 
	 * @param icon
	 *            The new mIcon value.
	 */
	public void setIcon(int icon) {
		mIcon = icon;
	}

	/**
	 * mName get method.
	 * 
	 * @return mName.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * mName set method.
	 * 
	 * @param name
	 *            The new mName value.
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * mProgressIcon get method.
	 * 
	 * @return mProgressIcon.
	 */
	public int getProgressIcon() {
		return mProgressIcon;
	}

	/**
	 * mProgressIcon set method.
	 * 
	 * @param progressIcon
	 *            The new mProgressIcon value.
	 */
	public void setProgressIcon(int progressIcon) {
		mProgressIcon = progressIcon;
	}

	/**
	 * mType get method.
	 * 
	 * @return mType.
	 */
	public byte getType() {
		return mType;
	}

	/**
	 * mType set method.
	 * 
	 * @param type
	 *            The new mType value.
	 */
	public void setType(byte type) {
		mType = type;
	}

	/**
	 * mIsRequired get method.
	 * 
	 * @return mIsRequired.
	 */
	public boolean isRequired() {
		return mIsRequired;
	}

	/**
	 * mIsRequired set method.
	 * 
	 * @param isRequired
	 *            The new mIsRequired value.
	 */
	public void setRequired(boolean isRequired) {
		mIsRequired = isRequired;
	}

	/**
	 * Transform this navigation drawer item to a string.
	 */
	@Override
	public String toString() {
		// Produces for example "ID: 7\nName: Form (Type: 3)", with a line break between ID and
		// name.
		StringBuffer buffy = new StringBuffer();

		buffy.append("ID: " + getId()).append("\nName: " + getName());

		buffy.append(" (Type: " + getType() + ")");

		return buffy.toString();
	}

	/**
	 * mWorkstep get method.
	 * 
	 * @return mWorkstep.
	 */
	public WorkstepDocument getWorkstep() {
		return mWorkstep;
	}

	/**
	 * mWorkstep set method.
	 * 
	 * @param workstep
	 *            The new mWorkstep value.
	 */
	public void setWorkstep(WorkstepDocument workstep) {
		mWorkstep = workstep;
	}

	/**
	 * mSyncState get method.
	 * 
	 * @return mSyncState.
	 */
	public WorkstepSyncState getSyncState() {
		return mSyncState;
	}

	/**
	 * mSyncState set method.
	 * 
	 * @param syncState
	 *            The new mSyncState value.
	 */
	public void setSyncState(WorkstepSyncState syncState) {
		mSyncState = syncState;
	}

	/**
	 * mTemplate get method.
	 * 
	 * @return mTemplate.
	 */
	public Template getTemplate() {
		return mTemplate;
	}

	/**
	 * mTemplate set method.
	 * 
	 * @param template
	 *            The new mTemplate value.
	 */
	public void setTemplate(Template template) {
		mTemplate = template;
	}

	/**
	 * mAttachment get method.
	 * 
	 * @return mAttachment.
	 */
	public Attachment getAttachment() {
		return mAttachment;
	}

	/**
	 * mAttachment set method.
	 * 
	 * @param attachment
	 *            The new mAttachment value.
	 */
	public void setAttachment(Attachment attachment) {
		this.mAttachment = attachment;
	}

}
