package com.evberel.signature;

import android.content.Context;
import android.os.Parcelable;

import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

import java.util.ArrayList;

/**
 * Ordered list of folder categories in which duplicates are detected by color through
 * FolderCategory.equals.
 */
public class FolderCategoryList {
	private ArrayList<FolderCategory> categories;

	/**
	 * Needs an application context; if getAppContext returns null, loadDefaultCategories throws
	 * NullPointerException.
	 */
	public FolderCategoryList() {
		this.categories = new ArrayList<FolderCategory>();
		this.loadDefaultCategories();
	}

	/**
	 * Constructor that instantiates a list of folder categories based on an
	 * given array list of categories.
	 * 
	 * @param alFolderCategories
	 *            The array list that contains all categories.
	 */

	public FolderCategoryList(ArrayList<FolderCategory> alFolderCategories) {
		// Keeps the given list itself, so later changes through either reference are shared. The
		// getters tolerate a null list.
		this.categories = alFolderCategories;
	}

	private void loadDefaultCategories() {
		Context ctx = DocumentImage.getAppContext();
		
		String[] defCategoryLabels = ctx.getResources().getStringArray(
				R.array.folder_categories_default);
		int[] defCategoryColors = ctx.getResources().getIntArray(
				R.array.folder_categories_default_colors);

		// Labels and colors pair by position, so the color array needs at least as many entries as
		// the label array.
		for (int i = 0; i < defCategoryLabels.length; i++) {
			this.categories.add(new FolderCategory(defCategoryColors[i],
					defCategoryLabels[i]));
		}
	}

	/**
	 * Returns the folder categories in an array list.
	 * 
	 * @return The array list that contains all folder categories.
	 */
	public ArrayList<FolderCategory> getCategories() {
		// Returns the internal list, not a copy.
		return this.categories;
	}

	/**
	 * Returns the labels of the folder categories.
	 * 
	 * @return An array list of strings.
	 */
	public ArrayList<String> getCategoryLabels() {

		ArrayList<String> labels = new ArrayList<String>();

		if (this.categories != null && !this.categories.isEmpty()) {
			for (FolderCategory category : this.categories) {
				labels.add(category.getLabel());
			}
		}
		return labels;
	}

	/**
	 * Adds only when the list already holds at least one category, so on a null or empty list the
	 * call does nothing. A category whose color is already present is skipped.
	 */
	public void addCategory(FolderCategory category) {

		if (this.categories != null && !this.categories.isEmpty()) {
			if (!this.hasCategory(category)) {
				this.categories.add(category);
			}
		}
	}

	/**
	 * Getter for a folder category element.
	 * 
	 * @param index
	 *            The element index.
	 * @return The folder category.
	 */
	public FolderCategory get(int index) {

		if (this.categories != null && !this.categories.isEmpty()) {
			if (index >= 0 && index < this.getSize()) {
				return this.categories.get(index);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the index assignment of a category.
	 * 
	 * @param category
	 *            The category to check.
	 * @return The index of the category, else -1.
	 */
	public int getIndex(FolderCategory category) {
		// Returns the first category with the same color, which may differ in label.
		if (this.categories != null && !this.categories.isEmpty()) {
			if (category != null) {
				for (int i = 0; i < this.categories.size(); i++) {
					if (category.equals(this.categories.get(i))) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Removes the category at the specified index.
	 * 
	 * @param index
	 *            The index of the category that should be removed.
	 */
	public void removeIndex(int index) {
		if (index >= 0 && index < this.getSize()) {
			this.categories.remove(index);
		}
	}

	/**
	 * Checks if the specified category exists.
	 * 
	 * @param category
	 *            The category to check.
	 * @return true if the category exists, else false.
	 */
	public boolean hasCategory(FolderCategory category) {

		if (this.categories != null && !this.categories.isEmpty()) {
			if (category != null) {
				for (FolderCategory cat : this.categories) {
					if (cat.equals(category)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The size of the folder category list.
	 * 
	 * @return The size of the internal array list that contains all folder
	 *         categories.
	 */
	public int getSize() {
		if (this.categories != null && !this.categories.isEmpty()) {
			return this.categories.size();
		} else {
			return 0;
		}
	}

	/**
	 * The method converts an array of parcelables to a folder category array
	 * list.
	 * 
	 * @param alParcelableFolderCategories
	 *            is an array list that contains parcelables.
	 * @return An array list of folder categories.
	 */
	public static ArrayList<FolderCategory> convertParcelableArrayArrayList2FolderArrayList(
			ArrayList<Parcelable> alParcelableFolderCategories) {
		// Returns null, not an empty list, for null or empty input. Any element that is not a
		// FolderCategory throws ClassCastException.
		ArrayList<FolderCategory> folderCategories = null;

		if (alParcelableFolderCategories != null
				&& alParcelableFolderCategories.size() > 0) {
			folderCategories = new ArrayList<FolderCategory>();

			for (Parcelable parcelable : alParcelableFolderCategories) {
				folderCategories.add((FolderCategory) parcelable);
			}
		}
		return folderCategories;
	}

	/**
	 * Checks if the category list is empty.
	 * 
	 * @return True if the category list is empty, else false.
	 */
	public boolean isEmpty() {
		return this.categories == null ? true : this.categories.isEmpty();
	}
}
