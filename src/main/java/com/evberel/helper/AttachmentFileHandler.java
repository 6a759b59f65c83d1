/*
 * Opens an attachment in another app and picks icons for it by MIME type. startIntentByMimeType
 * copies the file into a cache folder and passes the copy to a viewer as a FileProvider content
 * URI. getIcon maps the type to a bundled drawable by substring tests, and
 * getMimeTypeIntentAppIcon asks the package manager for the icon of the app that would open it.
 * All of these start from FileHandling.getMimeType and handle a null type.
 */
package com.evberel.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

import java.io.File;
import java.util.List;

public class AttachmentFileHandler {

	public static void startIntentByMimeType(DocumentImage documentImage,File file) {
		String sMimeType = FileHandling.getMimeType(file.getAbsolutePath());
		// With the wildcard, any viewer can still match the intent when the type is unknown.
		if (sMimeType == null) {
			sMimeType = "*/*";
		}
		
		File myFile = copyToAttachmentsFolder(documentImage.getApplicationContext(), file);
		// If the copy fails, nothing is started.
		if (myFile == null) {
			return;
		}
		
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".attachments". It must equal the authority the
		// FileProvider is declared with, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(documentImage, documentImage.getPackageName() + ".attachments", myFile);
		myIntent.setDataAndType(uri, sMimeType);
		// Without this flag, the receiving app cannot read the content URI.
		myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		documentImage.startActivity(myIntent);
	}

	public static int getIcon(String filename) {
		String sMimeType = FileHandling.getMimeType(filename);
		if (sMimeType == null) {
			sMimeType = "";
		}		

		// The order of tests settles overlaps. "text/html" reaches the web branch before "text",
		// and "text/x-..." gets the script icon. "application/pdf" gets the PDF icon because "pdf"
		// is tested before "application". Anything unmatched, including "", falls to tab_attach.
		if (sMimeType.contains("audio")) {
			return R.drawable.ic_mime_audio;
		} else if (sMimeType.contains("video")) {
			return R.drawable.ic_mime_video;
		} else if (sMimeType.contains("iso")) {
			return R.drawable.ic_mime_iso;
		} else if (sMimeType.contains("exe")) {
			return R.drawable.ic_mime_exe;
		} else if (sMimeType.contains("html") || sMimeType.contains("web")) {
			return R.drawable.ic_mime_web;
		} else if (sMimeType.contains("calendar")) {
			return R.drawable.ic_mime_calendar;
		} else if (sMimeType.contains("vcard")) {
			return R.drawable.ic_mime_vcard;		
		} else if (sMimeType.contains("text/x") || sMimeType.contains("css")) {
			return R.drawable.ic_mime_script;			
		} else if (sMimeType.contains("text") || sMimeType.contains("office") || sMimeType.contains("document")) {
			return R.drawable.ic_mime_document;	
		} else if (sMimeType.contains("pdf")) {
			return R.drawable.ic_mime_pdf;	
		} else if (sMimeType.contains("application")) {
			return R.drawable.ic_mime_archive;				
		} else if (sMimeType.contains("image")) {
			return R.drawable.ic_mime_image;				
		} else {
			return R.drawable.tab_attach;	
		}
	}	
		
	public static Drawable getMimeTypeIntentAppIcon(String filename){
		String sMimeType = FileHandling.getMimeType(filename);
		if (sMimeType == null) {
			sMimeType = "";
		}		
		
		return resolveAppIconForMimeType(sMimeType);
	}
	
	
	private static Drawable resolveAppIconForMimeType(String mimeType) {

		Drawable drawable = null;
	    try {
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setType(mimeType);
	    	PackageManager pm = DocumentImage.getAppContext().getPackageManager();

	    	List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    	
	    	ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
	    	// A match of 0 is treated as no usable default, so the first entry from
	    	// queryIntentActivities is used. If that list is empty, get(0) throws and the catch
	    	// returns null.
	    	if (resolveInfo.match == 0)
	    	{
	    		resolveInfo = resolveInfos.get(0);
	    	}
	        drawable = resolveInfo.loadIcon(pm);
	        
	        if(drawable == null) {
	        	drawable = null;
	        }

	    } 
	    catch(Exception e) {
	    	drawable = null;
	    }

	    return drawable;
	}
	
	
	private static File copyToAttachmentsFolder(Context context, File source) {
		// The folder in the app's cache is created on first use. The target keeps the source's
		// name, so sources with equal names map to the same target file.
		File attachmentsFolder = new File(context.getCacheDir(), "attachments");
		if (!attachmentsFolder.exists()) {
			attachmentsFolder.mkdirs();
		}
		File target = new File(attachmentsFolder, source.getName());
		
		try {
			LibraryLoader.copyFiles(context,source,target);
		} catch (Exception e) {
			target = null;
			Log.e("Significant", "AttachmentFileViewer, startIntent: Error while copying attachment: "+source);
		}
		
		return target;
	}
	
}
