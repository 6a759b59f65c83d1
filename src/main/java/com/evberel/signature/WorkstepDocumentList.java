/*
 * Wraps the worksteps shown for one folder, defaulting to the inbox folder, and turns them into
 * navigation drawer items. Lookups by position and the counters tolerate a null list, returning
 * null, 0 or false instead of throwing. add also adjusts the added workstep's folder to match this
 * list.
 */
package com.evberel.signature;

import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

public class WorkstepDocumentList {

	/**
	 * Folder this list belongs to; getFolderName returns "" when it is null.
	 */
	private Folder folder;
	private ArrayList<WorkstepDocument> worksteps;

	
	public WorkstepDocumentList(){
		// The first three constructors all delegate to the two-argument one, using the inbox
		// folder and/or a new empty list.
		this(Folder.inboxFolder, new ArrayList<WorkstepDocument>());
	}
	
	public WorkstepDocumentList(Folder folder){
		this(folder, new ArrayList<WorkstepDocument>());
	}
	
	public WorkstepDocumentList(ArrayList<WorkstepDocument> worksteps) {
		this(Folder.inboxFolder, worksteps);
	}
	
	public WorkstepDocumentList(Folder folder, ArrayList<WorkstepDocument> worksteps){
		this.folder = folder;
		this.worksteps = worksteps;
	}
	
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
	
	public String getFolderName(){
		return folder != null ? folder.getName() : "";
	}
	
	public void setWorksteps(ArrayList<WorkstepDocument> worksteps) {
		this.worksteps = worksteps;
	}

	public ArrayList<WorkstepDocument> getWorksteps() {
		return worksteps;
	}
	
	/**
	 * Returns null when the list is null. An empty list yields one item from the no-argument
	 * constructor, so the drawer never receives zero items; otherwise there is one item per
	 * workstep, in list order.
	 */
	public ArrayList<NavigationDrawerItem> toNavDrawerItems(){
		ArrayList<NavigationDrawerItem> result = null;
		
		if(worksteps == null){
			return result;
		}else{
			result = new ArrayList<NavigationDrawerItem>();
		}
		
		if(worksteps.isEmpty()){
			result.add(new NavigationDrawerItem());
		}else{
			for(WorkstepDocument workstep : worksteps){
				result.add(new NavigationDrawerItem(workstep));
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null list or any position outside 0 to size minus 1; get below applies
	 * the same bounds.
	 */
	public NavigationDrawerItem getWorkstepNavDrawerItem(int position){
		NavigationDrawerItem result = null;
		if(worksteps != null && position >= 0 && position < worksteps.size()){
			WorkstepDocument workstep = worksteps.get(position);
			result = new NavigationDrawerItem(workstep);
		}
		return result;
	}
	
	public WorkstepDocument get(int position){
		WorkstepDocument workstep = null;
		if(worksteps != null && position >= 0 && position < worksteps.size()){
			workstep = worksteps.get(position);
		}
		return workstep;
	}
	
	public int getSize(){
		return worksteps == null ? 0 : worksteps.size();	
	}
	
	public int getNumberOfFinishedWorksteps(){
		int result = 0;
		if(worksteps != null){
			for(WorkstepDocument workstep : worksteps){
				if(workstep.isFinished()){
					result++;
				}
			}
		}
		return result;
	}
	
	public int getNumberOfRejectedWorksteps(){
		int result = 0;
		if(worksteps != null){
			for(WorkstepDocument workstep : worksteps){
				if(workstep.isRejected()){
					result++;
				}
			}
		}
		return result;
	}
	
	public boolean contains(WorkstepDocument workstep){
		return (worksteps != null && workstep != null ? worksteps.contains(workstep) : false);
	}
	
	/**
	 * Null workstep or null list is ignored. After adding, a workstep with no folder gets the
	 * inbox folder; otherwise its folder is compared with this list's name and replaced by a new
	 * Folder with that name when they differ.
	 */
	public void add(WorkstepDocument workstep){
		if(worksteps != null && workstep != null){
			worksteps.add(workstep);
			if(workstep.mFolder == null){
				workstep.mFolder = Folder.inboxFolder;
			}else if(!workstep.mFolder.equals(getFolderName())){
				workstep.mFolder = new Folder(getFolderName());
			}
		}
	}
	
	public boolean isEmpty(){
		return worksteps == null ? true : worksteps.isEmpty();
	}
	
	public Folder getFolder() {
		return folder;
	}
	
	/**
	 * Lists count as equal only by folder; the worksteps are not compared, and a null folder
	 * always gives false.
	 */
	public boolean equals(WorkstepDocumentList otherWorkstepDocumentList){
		return (folder == null ? false : folder.equals(otherWorkstepDocumentList.folder));
	}
	
	
}
