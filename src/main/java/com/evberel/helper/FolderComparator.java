/*
 * Orders folders by name, ignoring case, by lowercasing both names with the default locale. NAME
 * is one shared, stateless instance, and a folder with a null name throws.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;

import com.evberel.signature.Folder;

import java.util.Comparator;
import java.util.Locale;

public class FolderComparator 
{
	
	public static Comparator<Folder> NAME = new Comparator<Folder>() 
	{
        @Override
        @SuppressLint("DefaultLocale")
		public int compare(Folder one, Folder other) {
            return one.getName().toLowerCase(Locale.getDefault()).compareTo(other.getName().toLowerCase(Locale.getDefault()));
        }
    };
	

}
