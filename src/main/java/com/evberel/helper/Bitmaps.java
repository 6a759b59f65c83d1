package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

/**
 * Bitmaps
 * Helper for handling bitmaps.
 * 
 */

public final class Bitmaps {

	/**
	 * Copy a bitmap with the ability of handle OOM.
	 * 
	 * @param source : source bitmap.
	 * @param x : top left x position.
	 * @param y : top left y position.
	 * @param width : destination width.
	 * @param height : destination height.
	 * @param bitmapConfig : config for bitmap (rgb_565, argb_8888,a...)
	 * @throws OutOfMemoryError : in case of OOM, the throws a out of memory error.
	 */
	public static Bitmap copyBitmapWithCheck(final Bitmap source, int x, int y, int width, int height,
			Config bitmapConfig) throws OutOfMemoryError {
		
		// check if width and height is outside the source image
		if (x + width > source.getWidth()) {
			// Clamps the region to the source. Example: source width 100, x 80, width 50 gives
			// width 20.
			width = source.getWidth() - x;
		}
		if (y + height > source.getHeight()) {
			height = source.getHeight() - y;
		}

		// extract region
		JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
		Bitmap newBitmap = null;
		try {
						
			jniBitmapHolder.storeBitmap(source);
			// The native crop takes right and bottom coordinates, not a width and height.
			jniBitmapHolder.cropBitmap(x, y, x + width, y + height);
			newBitmap = jniBitmapHolder.getBitmapAndFree();
			
			// If the native path gives nothing, the platform crop is used instead.
			if (newBitmap == null) {
				newBitmap = Bitmap.createBitmap(source, x, y, width, height);
			}	

			// On success the returned bitmap is always mutable.
			if (!newBitmap.isMutable()) {
				newBitmap = convertToMutable(newBitmap,bitmapConfig);
			}			
							
		} catch (IllegalArgumentException ex) {
			// dumpBitmap always returns null, so these errors end in a null result.
			// OutOfMemoryError is not caught and reaches the caller.
			newBitmap = dumpBitmap(newBitmap);

		} catch (RuntimeException ex) {
			newBitmap = dumpBitmap(newBitmap);			
		}
		
		return newBitmap;
	}

	/**
	 * Dumping a bitmap.
	 * 
	 * @param source : source bitmap.
	 */
	public static Bitmap dumpBitmap(Bitmap source) {
		// Always returns null, so callers can write "bmp = dumpBitmap(bmp)". Null input is
		// allowed.
		if (source == null) 
			return source;
		
		// cleanup native bitmap
		JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(source);
		// The native copy is freed before the Java bitmap is recycled.
		jniBitmapHolder.freeBitmap();
			
		// Check if Bitmap is already recycled by native code.
		if (!source.isRecycled()) {
			source.recycle();
		}
		source = null;
		
		return source;			
	}

	/**
	 * Dumping a nine patch; the nine patch is left untouched and null is returned.
	 * 
	 * @param source : source nine patch.
	 */
	public static NinePatchDrawable dumpNinePatch(NinePatchDrawable source) {				
		return null;		
    }	
	
	/**
	 * Convert a bitmap to mutable with OOM handling.
	 * 
	 * @param source : source bitmap.
	 * @param bitmapConfig : config for bitmap (rgb_565, argb_8888,a...)
	 * @throws OutOfMemoryError : in case of OOM, the throws a out of memory error.
	 */	
	public static Bitmap convertToMutable(Bitmap source, Config bitmapConfig){		
		
		Bitmap myNewBitmap = null;
		File file;
		// ARGB_8888 is used when no config is given. This config applies only to the in-heap
		// fallback copy.
		Config config = (bitmapConfig != null) ? bitmapConfig : Bitmap.Config.ARGB_8888 ;
		
	  
        try {    
            if (source.isMutable())
            {
            	myNewBitmap = source;
            }
            else 
            {
            	// Pixels are staged in a memory-mapped file so the old bitmap can be released
            	// before the new one is allocated. This way both never occupy the heap together.
            	file = File.createTempFile("bitmapdump", ".img");
            	RandomAccessFile imageFile = null;
            	try {
            	imageFile = new RandomAccessFile(file, "rw");
            	// Size and config are read here because the source is released below.
            	int width = source.getWidth();
            	int height = source.getHeight();
            	Config type = source.getConfig();
            	FileChannel chFile = imageFile.getChannel();
            	// The mapping covers rowBytes * height. Example: 1000x800 ARGB_8888 is 4000 * 800
            	// = 3,200,000 bytes.
            	MappedByteBuffer bb =  chFile.map(FileChannel.MapMode.READ_WRITE, 0, source.getRowBytes() * height); 
            	source.copyPixelsToBuffer(bb); 
              
            	//releases the old[Immutable] bitmap  //recycle the old bitmap 
            	source = dumpBitmap(source);  
             
            	//new mutable bitmap with the size and config of the old one
            	myNewBitmap = Bitmap.createBitmap(width, height, type); 

            	// from here on a failure copies and releases the new bitmap
            	source = myNewBitmap;
              
            	//the mapped memory buffer is pointing again to the beginning
            	bb.position(0); 
              
            	//we copy the old bitmap content to the new one 
            	myNewBitmap.copyPixelsFromBuffer(bb); 
              
            	// cleanup mapped memory
            	chFile.close();
            	imageFile.close();
        		file.delete(); 
            	} finally {
            		if (imageFile != null) {
            			imageFile.close();
            		}
            		file.delete();
            	}
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If file staging fails, this falls back to an in-heap copy and then releases whatever
			// source currently points to.
			myNewBitmap =  source.copy(config,true); 
			source = dumpBitmap(source);
          
		} catch (IOException e) {
			e.printStackTrace();

            myNewBitmap =  source.copy(config,true);  
            source = dumpBitmap(source);
		}
        return myNewBitmap; 
	}
	
	/**
	 * Get best bitmap config depending on display size and vendor. 
	 */
	public static Config getBestBitmapConfig(Resources res) {
		Config bitmapConfig;
		
		// on Qualcomm Adreno GPUs there are some problems with ARGB_8888 bitmaps on devices with
		// big displays
		int maxSideLength = Math.max(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);
		// ARGB_4444 is chosen only when the board name contains MSM8974, the longer display side
		// is at least 1920 px, and the SDK level is 18 or lower.
		if(Build.BOARD.contains("MSM8974") && maxSideLength >= 1920 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
			Log.i("Significant", "Bitmaps, getBestBitmapConfig, Setting Bitmap.Config to Bitmap.Config.ARGB_4444 because on this device we have a SnapDragon 800 SoC with Adreno GPU with memory problems!");
			bitmapConfig = Bitmap.Config.ARGB_4444;
		}else{
			Log.i("Significant", "Bitmaps, getBestBitmapConfig, Setting Bitmap.Config to Bitmap.Config.ARGB_8888.");
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}	
				
		return bitmapConfig;
	}


	/**
	 * Creates a copy of the bitmap drawn with the watermark color and alpha; the source bitmap is released.
	 * 
	 * @param bitmap : source bitmap.
	 * @param alpha : watermark alpha.
	 * @param color : watermark color.
	 */	
	
    public static Bitmap toWatermark(Bitmap bitmap,int alpha,int color) {
        // The result has the source's size and config. The paint's alpha applies to the whole
        // drawn bitmap.
        Bitmap watermarkBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Paint hightlightPaint = new Paint();
        hightlightPaint.setColor(color);
        hightlightPaint.setAlpha(alpha);
        hightlightPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        Canvas canvas = new Canvas(watermarkBitmap);
        canvas.drawBitmap(bitmap, 0, 0, hightlightPaint);     
        
        // The input bitmap is released, so callers must use only the returned bitmap.
        dumpBitmap(bitmap);

        return watermarkBitmap;   
    }   
	

    /**
	 * Compute the current heap size, for debug issues.
	 * 
	 */    
    public static void logHeap() {
		// Dividing by 1048576 (1024 * 1024) gives MiB.
		Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize())/Double.valueOf((1048576.0));
		Double available = Double.valueOf(Debug.getNativeHeapSize())/1048576.0;
		Double free = Double.valueOf(Debug.getNativeHeapFreeSize())/1048576.0;
		
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		String allocatedMemory = df.format(allocated);
		String maxMemory = df.format(available);
		String freeMemory = df.format(free);
		
		// Runtime values are divided as integers before formatting, so their fraction digits are
		// always .00.
		String totalAvST = df.format(Double.valueOf((Runtime.getRuntime().totalMemory()/1048576)));
		String maxAvST = df.format(Double.valueOf((Runtime.getRuntime().maxMemory()/1048576)));
		String freeAvST = df.format(Double.valueOf((Runtime.getRuntime().freeMemory()/1048576)));

	}    
    
}
