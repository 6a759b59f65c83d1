package com.evberel.signature;

import android.os.Parcelable;

import com.evberel.helper.FolderComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder list whose index 0 always holds the inbox. Sorting, index lookup, removal and renaming
 * all skip that slot, so this class never moves, removes or renames it.
 */
public class FolderList {

	private ArrayList<Folder> folders;

	public FolderList() {

		folders = new ArrayList<Folder>();

		// add the inbox folder as default
		folders.add(new Folder(Folder.defListName));
	}

	/**
	 * Constructor that instantiates the folder list.
	 * 
	 * @param folders
	 *            All folders.
	 */
	public FolderList(ArrayList<Folder> folders) {
		// The list is kept as given and must already have the inbox at index 0, since every
		// operation treats that slot specially.
		this.folders = folders;
	}

	/**
	 * Adds a folder to the list.
	 * 
	 * @param folderName
	 *            The folder that should be added.
	 * @return True if the folder was added, else false.
	 */
	public boolean addFolder(String folderName) {

		boolean success = false;

		// Requires a non-empty list, so the inbox slot exists. A null name passes the lookup,
		// which tolerates null, and is then rejected.
		if (folders != null && !folders.isEmpty()) {
			if (!hasFolder(folderName) && folderName != null) {
				folders.add(new Folder(folderName));

				this.sortFolderList();
				success = true;
			}
		}

		return success;
	}

	/**
	 * Adds a folder to the list.
	 * 
	 * @param folder
	 *            The folder that should be added.
	 * @return True if the folder was added, else false.
	 */
	public boolean addFolder(Folder folder) {

		boolean success = false;

		if (folders != null && !folders.isEmpty()) {
			// Rejects a duplicate name or an empty name. The list is re-sorted after each insert.
			if (!hasFolder(folder) && folder != null
					&& !folder.getName().equals("")) {
				folders.add(folder);

				this.sortFolderList();

				success = true;
			}
		}

		return success;
	}

	/**
	 * Removes a folder from the list.
	 * 
	 * @param folderName
	 *            The folder that should be removed.
	 */
	public void removeFolder(String folderName) {
		if (folders != null && !folders.isEmpty()) {
			int folderIndex = this.getFolderIndex(folderName);

			// Index 0 means either the inbox or not found, so neither case removes anything.
			if (folderIndex > 0) {
				folders.remove(folderIndex);
			}
		}
	}

	/**
	 * Removes a folder from the list.
	 * 
	 * @param folder
	 *            The folder that should be removed.
	 */
	public void removeFolder(Folder folder) {
		if (folders != null && !folders.isEmpty()) {
			int folderIndex = this.getFolderIndex(folder);

			if (folderIndex > 0) {
				folders.remove(folderIndex);
			}
		}
	}

	/**
	 * Checks if the folder exists.
	 * 
	 * @param folder
	 *            The folder that should be checked.
	 * @return true if the folder exists, else false.
	 */
	public boolean hasFolder(Folder folder) {
		if (folders != null && !folders.isEmpty()) {
			if (folder != null) {
				for (Folder f : folders) {
					if (folder.equals(f)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the folder exists. Important info: folder names are used as
	 * identifiers!
	 * 
	 * @param folderName
	 *            The name of the folder that should be checked.
	 * @return true if the folder exists, else false.
	 */
	public boolean hasFolder(String folderName) {
		// A name that is absent gives a null folder and therefore false.
		return this.hasFolder(this.getFolder(folderName));
	}

	/**
	 * Returns the index of the given folder.
	 * 
	 * @param folder
	 *            The folder that should be checked.
	 * @return The index of the folder, else 0.
	 */
	public int getFolderIndex(Folder folder) {
		return this.getFolderIndex(folder.getName());
	}

	/**
	 * Returns the index of the given folder.
	 * 
	 * @param folderName
	 *            The name of the folder that should be checked. Folder names
	 *            are used as indentifiers.
	 * @return The index of the folder, else 0.
	 */
	public int getFolderIndex(String folderName) {
		// Returns 0 both for the inbox and for unknown names, so callers must treat 0 as "nothing
		// to change". The search starts at 1 because index 0 is the inbox.
		if (folders != null && !folders.isEmpty()) {
			if (hasFolder(folderName) && !folderName.equals(Folder.defListName)) {
				if (folders.size() > 0) {
					for (int i = 1; i < folders.size(); i++) {
						if (folders.get(i).getName().equals(folderName)) {
							return i;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Sorts the folder list.
	 */
	public void sortFolderList() {

		if (folders != null && !folders.isEmpty()) {
			if (folders.size() > 0) {
				// Sorts only the sublist view from index 1 onward. This reorders the backing list
				// in place while the inbox stays first.
				Collections.sort(folders.subList(1, folders.size()),
						FolderComparator.NAME);
			}
		}
	}

	/**
	 * Returns the amount of folders of the list.
	 * 
	 * @return The amount of folders of the list.
	 */
	public int getSize() {

		if (folders != null) {
			return folders.size();
		} else {
			return 0;
		}
	}

	/**
	 * Checks if the folder list is empty.
	 * 
	 * @return True if the folder list is empty, else false.
	 */
	public boolean isEmpty() {
		return this.folders == null ? true : this.folders.isEmpty();
	}

	/**
	 * Returns an array list of all folder names.
	 * 
	 * @return The array list of all folder names, else null.
	 */
	public ArrayList<String> getFolderNames() {

		// Returns null, not an empty list, when there are no folders.
		ArrayList<String> folderNames = null;

		if (folders != null && !folders.isEmpty()) {
			folderNames = new ArrayList<String>();

			for (Folder folder : folders) {
				folderNames.add(folder.getName());
			}
		}
		return folderNames;
	}

	/**
	 * Returns an array list of all folders.
	 * 
	 * @return The array list of all folders, else null.
	 */
	public ArrayList<Folder> getContent() {
		// Returns the internal list, not a copy.
		return this.folders;
	}

	/**
	 * Returns a folder object based on the given folder name.
	 * 
	 * @param folderName
	 *            The name of the folder.
	 * @return The folder object, else null.
	 */
	public Folder getFolder(String folderName) {

		if (folders != null && !folders.isEmpty()) {
			for (Folder folder : folders) {
				// Names match exactly with String.equals, so case matters.
				if (folder.getName().equals(folderName)) {
					return folder;
				}
			}
		}
		return null;
	}

	/**
	 * Getter for a folder element.
	 * 
	 * @param index
	 *            The element index.
	 * @return The folder.
	 */
	public Folder get(int index) {
		if (folders != null && !folders.isEmpty()) {
			if (index >= 0 && index < this.getSize()) {
				return folders.get(index);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the name of a folder based on the given index.
	 * 
	 * @param index
	 *            The index of the folder.
	 * @return The folder name, else null.
	 */
	public String getFolderName(int index) {
		if (folders != null && !folders.isEmpty()) {
			if (index >= 0 && index < this.getSize()) {
				return folders.get(index).getName();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Renames a specified folder.
	 * 
	 * @param folder
	 *            The folder.
	 * @param newName
	 *            The new name.
	 * @return True if the folder was renamed, else false.
	 */
	public boolean renameFolder(Folder folder, String newName) {
		if (folder != null && newName != null && !folder.getName().equals(newName)) {
			int folderIndex = this.getFolderIndex(folder);

			// Refuses to rename the inbox, or to rename a folder to an existing name or to the
			// inbox name. The list is not re-sorted here; name order returns on the next add or
			// sortFolderList call.
			if (folderIndex > 0 && !this.hasFolder(newName) && !newName.equals(Folder.defListName)) {
				folders.get(folderIndex).setName(newName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Renames a specified folder.
	 * 
	 * @param oldName
	 *            The old folder name.
	 * @param newName
	 *            The new name.
	 * @return True if the folder was renamed, else false.
	 */
	public boolean renameFolder(String oldName, String newName) {
		return this.renameFolder(this.getFolder(oldName), newName);
	}

	/**
	 * The method converts an array of parcelables to a Folder array list.
	 * 
	 * @param alParcelableFolder
	 *            is an array list that contains parcelables.
	 * @return An array list of folders.
	 */
	public static ArrayList<Folder> convertParcelableArrayArrayList2FolderArrayList(
			ArrayList<Parcelable> alParcelableFolder) {

		// Returns null for null or empty input. Elements that are not Folder instances throw
		// ClassCastException.
		ArrayList<Folder> alFolders = null;

		if (alParcelableFolder != null && alParcelableFolder.size() > 0) {
			alFolders = new ArrayList<Folder>();

			for (Parcelable parcelable : alParcelableFolder) {
				alFolders.add((Folder) parcelable);
			}
		}
		return alFolders;
	}
}
