/*
 * Adds an absolute-parent lookup and a read-write directory test to File, plus static helpers that
 * delete a file tree and resolve paths in the app's private internal directories. Every path
 * helper goes through context.getDir, and the file variants share one check that turns a null or
 * empty name into a null result.
 */
package com.evberel.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URI;

public final class AbsoluteFile extends File {
	private static final long serialVersionUID = -4627809272737005291L;

	public AbsoluteFile(File dir, String name) {
		super(dir, name);
	}

	public AbsoluteFile(String path) {
		super(path);
	}

	public AbsoluteFile(String dirPath, String name) {
		super(dirPath, name);
	}

	public AbsoluteFile(URI uri) {
		super(uri);
	}

	public final String getAbsoluteParent() {
		String sAbsoluteParent;
        try
        {
            // Cuts the absolute path at its last "/", so "/data/app/x.pdf" gives "/data/app".
            String sAbsolutePath = this.getAbsolutePath();
            int iLastSlash = sAbsolutePath.lastIndexOf('/');
            if (iLastSlash > 0)
            {
                sAbsoluteParent = sAbsolutePath.substring(0, iLastSlash);
            }
            else
            {
                // For a file directly under the root, such as "/x.pdf", the last "/" is the
                // first character, so "/" is returned.
                sAbsoluteParent = "/";
            }
        }
        catch(Exception ex)
        {
        	// On any failure the caller gets null instead of an exception, after the stack trace
        	// and log line.
        	sAbsoluteParent = null;
        	ex.printStackTrace();
    		Log.e("Significant", "there is something wrong with the filepath /" + this.getName());
        }

        return sAbsoluteParent;
    }
	public final boolean isReadWriteableDirectory() {
		// True only when all three hold: a missing path fails isDirectory and a read-only folder
		// fails canWrite.
		return this.canRead() && this.canWrite() && this.isDirectory();
	}
	/**
	 * delete file tree recursive.
	 * 
	 * @param fileOrDirectory
	 *            : file or directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Children go first so each directory is already empty when its own delete runs; a null or
		// nonexistent argument does nothing.
		if(fileOrDirectory != null && fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			new StringBuilder("AbsoluteFile, , deleteRecursive, lösche datei/dir: ").append(fileOrDirectory);
			fileOrDirectory.delete();	
		}
	}
	
	public static File getAbsoluteInternalAppDirPath2Dir(String directoryId, Context context) {
		// getDir with MODE_PRIVATE creates the directory if it is absent, so the returned path
		// exists after this call.
		File dir = context.getDir(directoryId, Context.MODE_PRIVATE);
		return new File(dir.toString());
	}
	
	public static File getAbsoluteInternalAppDirPath2File(String dir_id, String filename, Context context) {
		// A null or empty name returns null without touching the directory: "" gives null, while
		// "a.pdf" gives <dir>/a.pdf.
		if (filename != null && !filename.equalsIgnoreCase("")) {
			File dir = context.getDir(dir_id, Context.MODE_PRIVATE);
			return new File(dir, filename);
		}
		return null;
	}
	
	public static File getAbsoluteInternalAppDirPath2WorkstepFile(String filename, Context context) {
		// Workstep files and their thumbnails share "recentWorkstepsDir", so only the filename
		// tells them apart; the template pair below does the same with "templates".
		return getAbsoluteInternalAppDirPath2File("recentWorkstepsDir", filename, context);
	}	
	
	public static File getAbsoluteInternalAppDirPath2WorkstepThumbnail(String filename, Context context) {
		return getAbsoluteInternalAppDirPath2File("recentWorkstepsDir", filename, context);
	}	

	public static File getAbsoluteInternalAppDirPath2TemplateFile(String filename, Context context) {
		return getAbsoluteInternalAppDirPath2File("templates", filename, context);
	}	

	public static File getAbsoluteInternalAppDirPath2TemplateThumbnail(String filename, Context context) {
		return getAbsoluteInternalAppDirPath2File("templates", filename, context);
	}	

	public static File getAbsoluteInternalAppDirPath2TemplateDir(Context context) {
		return getAbsoluteInternalAppDirPath2Dir("templates",context);
	}	
	
}
