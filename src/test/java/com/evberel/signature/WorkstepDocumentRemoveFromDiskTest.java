/*
 * Checks which files WorkstepDocument.removeFromDisk deletes alongside the document's offline
 * file.
 */
package com.evberel.signature;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.evberel.helper.AbsoluteFile;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkstepDocumentRemoveFromDiskTest {

	/** The offline file goes together with its page images and thumbnails, named by GfxFormats. */
	@Test
	public void removingAWorkstepDeletesItsFileAndItsImages() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WorkstepDocument doc = new WorkstepDocument("ws-1");
		doc.mOfflineFilenames.push("Workstep1");
		File offline = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getPath4Saving2Disk(), context);
		File folder = offline.getParentFile();
		folder.mkdirs();
		// Creates five empty files: the offline file, a page image, a thumbnail, an xml file with
		// the same base name, and a page image belonging to another document.
		for (String name : new String[] {"Workstep1", "Workstep1_1.png", "Workstep1_thumbnail.jpg", "Workstep1.xml", "Other_1.png"})
			new File(folder, name).createNewFile();

		doc.removeFromDisk(context);

		String[] left = folder.list();
		// File.list returns names in no set order, so they are sorted before comparing; the xml
		// file and the other document's image must survive.
		Arrays.sort(left);
		assertArrayEquals(new String[] {"Other_1.png", "Workstep1.xml"}, left);
	}
}
