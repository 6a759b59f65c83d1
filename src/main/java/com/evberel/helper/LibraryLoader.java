/*
 * Loads optional third-party jars that ship as raw resources. Each jar is copied once into a
 * private directory and loaded through a DexClassLoader; the resulting classes are kept in static
 * fields and called only by reflection. S Pen and HTC pen checks report false until
 * loadSpenLibrary, reached through isSupportedModelSpen or copyFiles, or loadHtcExtension has run.
 * The lazy loads have no synchronization.
 */
package com.evberel.helper;

import android.content.Context;
import android.view.MotionEvent;

import com.evberel.signature_sdk.R;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;

public class LibraryLoader
{
    /**
     * Cached provider instance; created on the first getBouncyCastleProvider call and returned for
     * all later calls.
     */
    private static Provider bouncyCastleProvider = null;

    // samsung spen
    private static Class<?> spenLibraryClass = null;
    private static Class<?> sdrawLibraryClass = null;
    private static Class<?> guavaFilesClass = null;

    private static Class<?> htcPenEventClass = null;
    
    private static Class<?> metadataReaderClass = null;
    private static Class<?> exifIfd0DirectoryClass = null;
    /**
     * EXIF IFD0 tag ids that callers pass to getMetaDataInt as desiredExifDirTag.
     */
    public static final int METADATA_EXIFDIR_TAG_ORIENTATION = 274;
    public static final int METADATA_EXIFDIR_TAG_X_RESOLUTION = 282;
    public static final int METADATA_EXIFDIR_TAG_Y_RESOLUTION = 283;

    private static boolean extractRawResource(File extractToFile, Context context, int rawResourceId)
    {
        // An existing file is reused without looking at its contents, so each jar is extracted at
        // most once per location.
        if (!extractToFile.exists())
        {
            BufferedInputStream in = null;
            OutputStream out = null;

            try
            {
                in = new BufferedInputStream(context.getResources().openRawResource(rawResourceId));
                out = new BufferedOutputStream(new FileOutputStream(extractToFile));

                int numread = 0;
                byte[] buffer = new byte[8192];
                while ((numread = in.read(buffer, 0, buffer.length)) > 0)
                {
                    out.write(buffer, 0, numread);
                }

                // close streams
                out.close();
                in.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                if (out != null)
                {
                    try { out.close(); } catch (IOException ignored) { }
                }
                // The partial file is deleted so the next call extracts again. The callers here
                // ignore the false result, so a failed extraction shows up later as a
                // class-loading failure.
                extractToFile.delete();
                return false;
            } finally
            {
                // The finally block closes both streams again, covering any exit path; closing an
                // already closed stream has no effect here.
                try { if (out != null) out.close(); } catch (IOException ignored) { }
                try { if (in != null) in.close(); } catch (IOException ignored) { }
            }
        }
        
        return true;
    }

    public static Provider getBouncyCastleProvider(Context context) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Loads the library lazily on the first call.
        if (bouncyCastleProvider == null)
        {            
            File extractingLibFile = new File(context.getDir("dex_bouncycastle", Context.MODE_PRIVATE), "bcprov_jdk15on_150.jar");
            extractRawResource(extractingLibFile, context, R.raw.bcprov_jdk15on_150);

            File optimizedDirectory = context.getDir("outdex_bouncycastle", Context.MODE_PRIVATE);
            // The optimized output goes to its own private directory, and the app's class loader
            // is the parent.
            DexClassLoader cl = new DexClassLoader(extractingLibFile.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, context.getClassLoader());
            Class<?> bouncyCastleProviderClass = cl.loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider");
            // newInstance needs a public no-argument constructor.
            bouncyCastleProvider = (Provider)bouncyCastleProviderClass.newInstance();
        }
        return bouncyCastleProvider;
    }

    
    public static boolean isEventSpen(MotionEvent event) throws Exception
    {
        boolean isSPenEvent = false;
        // Until loadSpenLibrary has run, every event is reported as not coming from the pen.
        if (spenLibraryClass != null)
        {            
            Method getEventMethod = spenLibraryClass.getMethod("getEvent", MotionEvent.class);
            // The static getEvent(MotionEvent) wraps the event, and isPen is then called on the
            // returned object.
            Object sPenEvent = getEventMethod.invoke(null, event);
            Method isPenMethod = sPenEvent.getClass().getMethod("isPen");
            isSPenEvent = (Boolean) isPenMethod.invoke(sPenEvent);
        }
        return isSPenEvent;
    }

    public static boolean isSupportedModelSpen(Context context) throws Exception
    {
        // Loads the library if needed, then calls the static isSupportedModel.
        loadSpenLibrary(context);
        Method isSupportedModelMethod = sdrawLibraryClass.getMethod("isSupportedModel");
        return (Boolean)isSupportedModelMethod.invoke(null);
    }

    public static void copyFiles(Context context, File source, File target) throws Exception
    {
        loadSpenLibrary(context);
        // Calls the loaded Files.copy(File, File), passing source as the first argument and target
        // as the second.
        Method copyMethod = guavaFilesClass.getMethod("copy", File.class, File.class);
        copyMethod.invoke(null, source, target);
    }

    
    private static void loadSpenLibrary(Context context) throws Exception
    {
        // If any of the three classes is missing, all three are loaded again from one new class
        // loader.
        if (guavaFilesClass == null || spenLibraryClass == null || sdrawLibraryClass == null)
        {
            File extractingLibFile = new File(context.getDir("dex_spen", Context.MODE_PRIVATE), "libspen23.jar");
            extractRawResource(extractingLibFile, context, R.raw.libspen23);

            File optimizedDirectory = context.getDir("outdex_spen", Context.MODE_PRIVATE);
            DexClassLoader cl = new DexClassLoader(extractingLibFile.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, context.getClassLoader());
            spenLibraryClass = cl.loadClass("com.samsung.spen.lib.input.SPenLibrary");
            sdrawLibraryClass = cl.loadClass("com.samsung.sdraw.SDrawLibrary");
            guavaFilesClass = cl.loadClass("com.google.common.io.Files");
        }
    }

    /**
     * Package-private; until it has run, isHTCPenEvent always returns false.
     */
    static void loadHtcExtension(Context context) throws Exception
    {
        if (htcPenEventClass == null)
        {
            File extractingLibFile = new File(context.getDir("dex_htcextension", Context.MODE_PRIVATE), "htcextension.jar");
            extractRawResource(extractingLibFile, context, R.raw.htcextension);

            File optimizedDirectory = context.getDir("outdex_htcextension", Context.MODE_PRIVATE);
            DexClassLoader cl = new DexClassLoader(extractingLibFile.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, context.getClassLoader());
            htcPenEventClass = cl.loadClass("com.htc.pen.PenEvent");
        }
    }
    
    public static boolean isHTCPenEvent(MotionEvent event) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        if (htcPenEventClass != null)
        {
            Method isPenEventMethod = htcPenEventClass.getMethod("isPenEvent", MotionEvent.class);                
            return (Boolean)isPenEventMethod.invoke(null, event);
        } else
        {
            return false;
        }
    }
    
    public static int getMetaDataInt(Context context, int desiredExifDirTag, File imageFile) throws Exception
    {
        // Returned unchanged when the image has no IFD0 directory.
        int exifDirectoryTagValue = 1; // default when no EXIF IFD0 directory is found is '1'
        // The metadata library is loaded lazily, and both classes are loaded together.
        if ((metadataReaderClass == null) || (exifIfd0DirectoryClass == null))
        {
            File extractingLibFile = new File(context.getDir("dex_metadata", Context.MODE_PRIVATE), "metadata-extractor-2.6.4.jar");
            extractRawResource(extractingLibFile, context, R.raw.metadata_extractor_264);

            File optimizedDirectory = context.getDir("outdex_metadata", Context.MODE_PRIVATE);
            DexClassLoader cl = new DexClassLoader(extractingLibFile.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, context.getClassLoader());
            metadataReaderClass = cl.loadClass("com.drew.imaging.ImageMetadataReader");
            exifIfd0DirectoryClass = cl.loadClass("com.drew.metadata.exif.ExifIFD0Directory");
        }
        
        Method readMetadataMethod = metadataReaderClass.getMethod("readMetadata", File.class);
        Object metadata = readMetadataMethod.invoke(null, imageFile);

        // getDirectory is looked up by its Class parameter type, and the directory's class object
        // is passed as the argument.
        Method getDirectoryMethod = metadata.getClass().getMethod("getDirectory", exifIfd0DirectoryClass.getClass());
        Object directory = getDirectoryMethod.invoke(metadata, exifIfd0DirectoryClass);
        if (directory != null)
        {            
            // Any exception raised inside the library reaches the caller wrapped in an
            // InvocationTargetException.
            Method getIntMethod = directory.getClass().getMethod("getInt", Integer.TYPE);
            exifDirectoryTagValue = (Integer) getIntMethod.invoke(directory, desiredExifDirTag);
        }
        return exifDirectoryTagValue;
    }   
}
