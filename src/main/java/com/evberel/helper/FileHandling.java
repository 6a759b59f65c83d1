/*
 * Moves file data between disk, memory and streams: it reads whole files into byte arrays, writes
 * byte, string and stream payloads into directories, copies files, guesses MIME types from
 * URL-like names, writes decoded images as PNG, and stores or loads the mapping XML kept in
 * private storage or bundled as a raw resource. Every method is static and the class holds no
 * state. Some helpers throw their IOExceptions, while the save-to-directory, copy and mapping
 * helpers print or ignore them, so callers of those get no error signal.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evberel.enums.GfxFormats;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.result.LoadMappingResult;

import exceptions.PdfFileTooLargeException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.regex.Pattern;

public final class FileHandling
{
    /**
     * Reads in 8 KB chunks until end of stream and collects them in a growing buffer. The caller
     * owns the stream and must close it.
     */
    private static byte[] readStreamBytes(final FileInputStream file) throws IOException {
        byte[] buffer = new byte[8192];
        int readLen;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readLen = file.read(buffer)) != -1) {
            bos.write(buffer, 0, readLen);
        }
        return bos.toByteArray();
    }    

    /**
     * 
     * @param realPath string containing an absolute file path
     * @return byte[] containing the file loaded from the absolute file path
     * @throws IOException is file couldn't be found
     */
    public static byte[] fileFromPathToByteArray(String realPath) throws IOException, FileNotFoundException, PdfFileTooLargeException
    {        
        FileInputStream file = null;
        // check for memory
        long maxHeapMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        long curHeapMB = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
        long freeHeapMB = Runtime.getRuntime().freeMemory() / (1024L * 1024L);
        long maxUsableMB = (maxHeapMB - curHeapMB) + freeHeapMB;        
        long pdfMB = new File(realPath).length() / (1024L * 1024L);
        float neededMB = pdfMB * 3;
        if (maxUsableMB < neededMB)
        {
            String exceptionMessage = "maxHeapMB: "  + maxHeapMB + ", " + "curHeapMB: " + curHeapMB + ", " + "freeHeapMB: " + freeHeapMB + ", " + "maxUsableMB: " + maxUsableMB + ", " + "pdfMB: " +
                                      pdfMB + ", " + "neededMB: " + neededMB;            
            throw new PdfFileTooLargeException(exceptionMessage);
        }
                    
        try
        {     
            // The stream is closed in the finally block even when reading throws.
            file = new FileInputStream(realPath);
            return readStreamBytes(file);
        } finally
        {
            if (file != null)
            {
                file.close();
            }
        }        
    }
    
    /**
     * Saves the response of a FileContainer onto the disk
     * by writing the sourceFileContent byte[] as a file
     * to the disk.
     * 
     * @param container FileContainer containing the response
     */
    public static void saveFilecontainer2Disk(File targetDirectory, String targetFileName, FileContainer container) 
    {            
        // Null or empty content writes nothing and does not create the directory.
        if (container.getSourceFileContent() != null && container.getSourceFileContent().length > 0)
        {
            if (!targetDirectory.exists())
            {                    
                targetDirectory.mkdirs();
            } 

            // The result of mkdirs is not checked; this second exists() test decides whether a
            // write is attempted at all.
            if (targetDirectory.exists()) 
            {
                //write File                
                new StringBuilder("WebService, saveFilecontainer2Disk, saving filecontainer file to ").append(targetDirectory).append("/").append(targetFileName);

                File file = new File(targetDirectory.toString(), targetFileName);
                try 
                {
                    // A write failure is only printed, so the caller cannot tell a saved file from
                    // a missing one.
                    writeFile(file, container.getSourceFileContent());                      
                } catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveString2Disk(File targetDirectory, String targetFileName, String payload) 
    {
        if (!targetDirectory.exists())
        {                    
            targetDirectory.mkdirs();
        } 

        if (targetDirectory.exists()) 
        {
            //write File                
            new StringBuilder("WebService, saveString2Disk, saving String to ").append(targetDirectory).append("/").append(targetFileName);

            File file = new File(targetDirectory.toString(), targetFileName);
            try 
            {
                // getBytes() encodes with the platform default charset.
                writeFile(file, payload.getBytes());                      
            } catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    public static void saveResourceFile2Disk(File targetFile, InputStream stream) throws FileNotFoundException, IOException{
    	// Copies until read returns 0 or -1. The finally blocks close the input first and still
    	// close the output if closing the input throws.
    	OutputStream out = new FileOutputStream(targetFile);        	 
    	try {
    	byte buf[]=new byte[1024];
    	int len;
    	while((len = stream.read(buf))>0)
    		out.write(buf,0,len);
    	} finally {
    		try {
    			stream.close();
    		} finally {
    			out.close();
    		}
    	}
    }
    
    public static void writeFile(File file, byte[] bs) throws IOException {
        // A null file or a null array is a silent no-op.
        if (file == null || bs == null) {
            return;
        }
        else {
            // An existing file is kept by createNewFile, and the FileOutputStream then truncates
            // it, so the new bytes replace the old content completely.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bs);
            } finally {
                fos.close();
            }
        }
    }
    
    @SuppressLint("DefaultLocale")
    public static String getMimeType(String url) { 
        String type = null; 
        // getFileExtensionFromUrl returns "" rather than null, so the lookup always runs; for
        // names without a usable extension it yields null.
        String fileExtension = getFileExtensionFromUrl(url); 
        if (fileExtension != null) { 
            MimeTypeMap mime = MimeTypeMap.getSingleton(); 
            type = mime.getMimeTypeFromExtension(fileExtension.toLowerCase()); 
        } 
        return type; 
    }
    
    /**
     * @param url String with a url containing a filename
     * @return String with the extracted file extension
     */
    public static String getFileExtensionFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            int fragment = url.lastIndexOf('#');
            if (fragment > 0) {
                url = url.substring(0, fragment);
            }

            int query = url.lastIndexOf('?');
            if (query > 0) {
                url = url.substring(0, query);
            }

            int filenamePos = url.lastIndexOf('/');
            String filename =
                0 <= filenamePos ? url.substring(filenamePos + 1) : url;

            // if the filename contains special characters, we don't
            // consider it valid for our matching purposes:
            if (!filename.equals("") && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\u0020]+", filename)) {
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1);
                }
            }
        }
        return "";
    }
    
    public static boolean isFileAnImage(String url){
    	String mimetype = getMimeType(url);
    	// Any MIME type containing "image", such as "image/png", counts; unknown extensions give
    	// null and therefore false.
    	if (mimetype != null && mimetype.contains("image"))
    		return true;
    	else 
    		return false;
    }
    
    public static void copy(File target, String sourceFileName) {
        try {
            // The whole source is handed to the output channel with a single transferTo call. A
            // missing source or any I/O error is printed and swallowed.
            FileInputStream inStream = new FileInputStream(sourceFileName);
            try {
                FileOutputStream fos = new FileOutputStream(target);
                try {
                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = fos.getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } finally {
                    fos.close();
                }
            } finally {
                inStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    public static void copy(File target, File source)
            throws FileNotFoundException, IOException {
        // Despite its throws clause, errors are swallowed by the path-based overload this
        // delegates to.
        copy(target, source.getPath());
    }
    
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            // The cast check rejects files whose length does not fit in an int, since a Java array
            // cannot hold them.
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }
    
	@SuppressLint("NewApi")
	public static String generateSignOnPhoneSigViewBackgroundImage(
			Context pContext, String pFilenameWithoutFileExtension, byte[] pImageAsByteArray) {

		Bitmap bmp = null;
		String absoluteFilePath = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The bitmap config comes from the Bitmaps helper for these resources; the mutable flag
		// below exists only from API 11 (HONEYCOMB).
		options.inPreferredConfig = Bitmaps.getBestBitmapConfig(pContext.getResources());
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			options.inMutable = true;
		}
		
		// decodeByteArray returns null for bytes it cannot decode, in which case nothing is
		// written and null is returned. A null array throws here.
		bmp = BitmapFactory.decodeByteArray(pImageAsByteArray, 0, pImageAsByteArray.length, options);

		if (bmp != null) {
			try {
				
				// construct filename
				String filename = pFilenameWithoutFileExtension + "." + GfxFormats.png;

				// write image as PNG to disk
				File file = new File(pContext.getDir("bg_images", Context.MODE_PRIVATE), filename);
				FileOutputStream out = new FileOutputStream(file);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
				}

				// get absolute path of the written image
				absoluteFilePath = file.getAbsolutePath();
				
			} catch (Exception e) {
				// On failure the bitmap is still passed to dumpBitmap, and null is returned
				// because the path is only set after a successful write.
				Bitmaps.dumpBitmap(bmp);
				Log.e("generateSignOnPhoneSigViewBackgroundImage()", e.getMessage());
				return absoluteFilePath;
			}
			// The bitmap is passed to Bitmaps.dumpBitmap after the write, so callers get only the
			// file path, never the bitmap.
			Bitmaps.dumpBitmap(bmp);
		}

		return absoluteFilePath;
	}

	public static boolean saveSignOnPhoneMappingFileToDisc(Context pContext, LoadMappingResult pLoadMappingResult) {

		boolean success = false;
		
		try {
			
			// Replaces the private "signonphone_mapping.xml" with the result's toString() text.
			// The method returns true only when both the write and the close succeed.
			FileOutputStream fos = pContext.openFileOutput("signonphone_mapping.xml", Context.MODE_PRIVATE);
			try {
				fos.write(pLoadMappingResult.toString().getBytes());
			} finally {
				fos.close();
			}
			success = true;
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return success;
	}

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromDisc(Context pContext) {

		LoadMappingResult result = null;
		try {
			// Reads the file written by saveSignOnPhoneMappingFileToDisc. Lines are joined without
			// newline characters, and a missing file or a read error leaves the result null.
			FileInputStream fis = pContext.openFileInput("signonphone_mapping.xml");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				// Return offline mapping
				result = new LoadMappingResult(sb.toString());
			} catch (IOException e) {
			} finally {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
		}

		return result;
	}	

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromResources(
			Context pContext) {

		LoadMappingResult result = null;

		// Read signonphone mapping file to string buffer
		InputStream inputStream = pContext.getResources().openRawResource(R.raw.signonphone_mapping);
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			// Return offline mapping
			result = new LoadMappingResult(sb.toString());
		} catch (IOException e) {
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
			}
		}

		return result;
	}
}
