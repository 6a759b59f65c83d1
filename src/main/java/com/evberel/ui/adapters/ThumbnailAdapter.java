/*
 * Binds one row per page thumbnail of a workstep document, highlighting the current page and
 * overlaying icons for that page's unfinished tasks. setWorkstep pulls the thumbnails, current
 * page index and task list from the document. If any task lacks a page, it asks the document to
 * assign pages to tasks. getView filters the task list by page for each row and picks an icon
 * background from the task's type, its progress and the document's rejected state. setThumbnails,
 * setCurPageNr and update redraw through notifyDataSetChanged.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.TaskType;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

/**
 * Displays the page thumbnails of a workstep document together with indicators for its open tasks.
 */
public class ThumbnailAdapter extends ArrayAdapter<Thumbnail> implements AdapterView.OnItemClickListener {

	/**
	 * getCount and getView read this list rather than ArrayAdapter's own storage, which stays
	 * empty.
	 */
	private ArrayList<Thumbnail> thumbnails;
	private Context context;
	private WorkstepDocument workstep;
	/**
	 * May be null after a failed lookup in setWorkstep, which getView treats as having no tasks.
	 */
	private ArrayList<Task> tasks;
	/**
	 * Zero-based index of the highlighted row. setWorkstep and setCurPageNr keep it in step with
	 * workstep.mPageIndex.
	 */
	private int currentPageIndex;

	static final class ThumbnailViewHolder {
		public RelativeLayout background;
		public ImageView thumbnailImage;
		public ImageView confirmReadingIcon;
		public ImageView formFillingIcon;
		public ImageView signTaskIcon;
		public TextView pageNumber;
	}

	public ThumbnailAdapter(Context context) {
		super(context, R.layout.thumbnail_entry);

		this.context = context;

		// reset runs first, so every constructor starts with non-null thumbnail and task lists.
		this.reset();
	}

	public ThumbnailAdapter(Context context, ArrayList<Thumbnail> thumbs) {
		this(context);

		this.thumbnails = thumbs;
	}
	
	public ThumbnailAdapter(Context context, WorkstepDocument workstep) {
		this(context);
		
		this.setWorkstep(workstep);
	}

	public void setWorkstep(WorkstepDocument workstep) {

		// A null document is ignored, and the previous state stays in place.
		if (workstep != null) {
			this.workstep = workstep;
			this.currentPageIndex = workstep.mPageIndex;
			this.setThumbnails(workstep.getThumbnailList());

			//ensure that all tasks have a corresponding page
			try {
				this.tasks = workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks();

				// One task without a page is enough to make the document assign pages. The task
				// list is kept by reference for getView.
				boolean definePagesForTasks = false;

				for (Task task : tasks) {
					if (!task.hasCorrespondingPageIndex()) {
						definePagesForTasks = true;
						break;
					}
				}
				
				if (definePagesForTasks) {
					workstep.mWorkstepInfo.defineCorrespondingPagesForTasks();
				}
		} catch (Exception ex) {
			// Any failure along the lookup chain leaves tasks null, so no task icons are drawn.
			this.tasks = null;
		  }
		}
	}

	public void setThumbnails(ArrayList<Thumbnail> thumbs) {
		// A null list becomes empty, so getCount returns 0 instead of throwing.
		if (thumbs == null)
			thumbs = new ArrayList<Thumbnail>();

		this.thumbnails = thumbs;
		this.update();

	}

	// index starts at 0
	public void setCurPageNr(int index) {

		// This also writes the document's page index, so a workstep must be set first.
		this.workstep.mPageIndex = index;
		this.currentPageIndex = index;

		this.update();
	}

	public void reset() {
		this.workstep = null;
		this.thumbnails = new ArrayList<Thumbnail>();
		this.tasks = new ArrayList<Task>();
		this.currentPageIndex = 0;
	}

	public void update() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ThumbnailViewHolder holder;

		if (convertView == null) {
			// inflate the thumbnail entry layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.thumbnail_entry, null);

			// set viewholder
			holder = new ThumbnailViewHolder();
			holder.background = (RelativeLayout) vi.findViewById(R.id.thumbnail_background);
			holder.thumbnailImage = (ImageView) vi.findViewById(R.id.thumbnail_image);
			holder.confirmReadingIcon = (ImageView) vi.findViewById(R.id.thumbnail_confirm_reading_task);
			holder.formFillingIcon = (ImageView) vi.findViewById(R.id.thumbnail_formfilling_task);
			holder.signTaskIcon = (ImageView) vi.findViewById(R.id.thumbnail_sign_task);
			holder.pageNumber = (TextView) vi.findViewById(R.id.thumbnail_page);

			vi.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder) vi.getTag();
		}

		// Only the row at currentPageIndex gets the selected color. Every other row is set to
		// transparent, which also clears a color left on a recycled view.
		int bgColor = (position == this.currentPageIndex) ? context.getResources().getColor(R.color.thumbnail_listview_selected) : context.getResources().getColor(
				android.R.color.transparent);
		holder.background.setBackgroundColor(bgColor);
		holder.thumbnailImage.setImageDrawable(this.thumbnails.get(position).getThumbnail());

		// Page numbers are one-based: position 0 shows 1.
		String pageNumberString = String.format(context.getResources().getString(R.string.page_nr), position + 1);
		holder.pageNumber.setText(pageNumberString);

		// Tasks are matched by page on every bind. For example, a task with page index 2 appears
		// only in the third row.
		ArrayList<Task> curTasks = new ArrayList<Task>();
		if (this.tasks != null) {
			for (Task task : this.tasks) {
				if (task.getCorrespondingPageIndex() == position)
					curTasks.add(task);
			}
		}

		// All three icons are hidden first because a recycled row may still show another page's
		// icons.
		holder.confirmReadingIcon.setVisibility(View.INVISIBLE);
		holder.formFillingIcon.setVisibility(View.INVISIBLE);
		holder.signTaskIcon.setVisibility(View.INVISIBLE);

		// A finished document, or a page without tasks, shows no icons.
		if (this.workstep.isFinished() || curTasks.isEmpty()) {
			// no overlay icon
		} else {
			for (Task task : curTasks) {

				if (task.isCompleted())
					continue;

				// set overlay icons
				if (task.mType == TaskType.FillFormsGroup) {
					if (workstep.isRejected()) {
						holder.formFillingIcon.setBackgroundResource(R.drawable.task_indicator_background_done);
					} else if (task.getFinishPercentage() > 0 && task.getFinishPercentage() < 100) {
						holder.formFillingIcon.setBackgroundResource(R.drawable.task_indicator_background_inprogress);
					} else {
						holder.formFillingIcon.setBackgroundResource(R.drawable.task_indicator_background_undone);
					}

					holder.formFillingIcon.setVisibility(View.VISIBLE);
				} else if (task.mType == TaskType.SignField) {
					if (workstep.isRejected()) {
						holder.signTaskIcon.setBackgroundResource(R.drawable.task_indicator_background_done);
					} else {
						holder.signTaskIcon.setBackgroundResource(R.drawable.task_indicator_background_undone);
					}

					holder.signTaskIcon.setVisibility(View.VISIBLE);
				} else if (task.mType == TaskType.ConfirmReading) {
					if (workstep.isRejected()) {
						holder.confirmReadingIcon.setBackgroundResource(R.drawable.task_indicator_background_done);
					} else {
						holder.confirmReadingIcon.setBackgroundResource(R.drawable.task_indicator_background_undone);
					}

					holder.confirmReadingIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		return vi;
	}

	@Override
	public int getCount() {
		return this.thumbnails.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only this index changes; workstep.mPageIndex is not updated and notifyDataSetChanged is
		// not called. The highlight moves on the next redraw, for example after update().
		this.currentPageIndex = position;
	}

}
