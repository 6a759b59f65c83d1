package com.evberel.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Create ZIP archive of the given files and zip them and saves them in the specified path **/
public class Compress {
	/**
	 * Read size per chunk and buffer size of each input stream.
	 */
	private static final int BUFFER = 4096;
	private String[] files;
	private String destinationPath;//Zip file path

	public Compress(String[] files, String destinationPath) {
		this.files = files;
		this.destinationPath = destinationPath;
	}

	public void zip() throws IOException {
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		try {
			dest = new FileOutputStream(destinationPath);

			out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			byte[] data = new byte[BUFFER];

			// Inputs that do not exist are skipped silently.
			for (int i = 0; i < files.length; i++) {
				File compress_file = new File(files[i]);
				if (compress_file.exists()) {
					FileInputStream fi = new FileInputStream(files[i]);
					origin = new BufferedInputStream(fi, BUFFER);

					String filenameWithoutPath = compress_file.getName();
					if (filenameWithoutPath != null
							&& !filenameWithoutPath.equals("")) {
						// Entries use the bare file name. Two inputs with the same name in
						// different folders make ZipOutputStream throw, which ends the whole
						// archive in the catch below and reaches the caller.
						ZipEntry entry = new ZipEntry(filenameWithoutPath);
						out.putNextEntry(entry);// Create a new ZipEntry with the specified name
						int count;
						while (//Read a byte of data from this input stream
								(count = origin.read(data, 0, BUFFER)) != -1)

							out.write(data, 0, count);//Write an array of bytes to the output stream
					}
					origin.close();
				}
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeQuietly(origin);
			closeQuietly(out);
			closeQuietly(dest);
		}

	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
