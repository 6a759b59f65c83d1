/*
 * Loads or builds a small preview image for a page bitmap reference or an attachment, and holds it
 * as a drawable together with the path it came from. Each constructor first tries to decode an
 * existing thumbnail file. If none is on disk, it calls the matching static
 * createAndSaveThumbnail, which decodes the original file and hands it to the bitmap overload to
 * scale and write as JPEG; the constructor then checks for the file again. All decoding shares one
 * static set of decode options, built at class load from the application context, so that context
 * must exist before this class is first used.
 */
package com.evberel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.helper.Bitmaps;
import com.evberel.signature.BitmapReference;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnail
{
	/**
	 * Shared by every decode in this class. inPreferredConfig is taken once, at class load, from
	 * Bitmaps.getBestBitmapConfig for the application resources.
	 */
	private static BitmapFactory.Options decodeOptions;
	private BitmapDrawable thumbnailDrawable;
	/**
	 * Holds the decoded thumbnail file's path, or the marker "defaultIcon" when the placeholder is
	 * used. It stays null when no thumbnail could be loaded.
	 */
	private String path = null;

	static
	{
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inPurgeable = true;
		decodeOptions.inPreferredConfig = Bitmaps.getBestBitmapConfig(DocumentImage.getAppContext()
				.getResources());
	}

	public Thumbnail(BitmapReference pImage)
	{
		// A missing reference, or either missing path, falls back to a transparent placeholder
		// icon without touching the file system.
		if ((pImage == null) || (pImage.getPath2File() == null) || (pImage.getPath2Thumbnail() == null))
		{
			this.setThumbnail((BitmapDrawable) DocumentImage.getAppContext().getResources()
					.getDrawable(R.drawable.icon_transparent));
			this.path = "defaultIcon";
		}
		else
		{
			File thumbnail_File = new File(pImage.getPath2Thumbnail());
			if (thumbnail_File.exists())
			{
				Bitmap thumbnail = null;
				try
				{
					thumbnail = BitmapFactory.decodeFile(pImage.getPath2Thumbnail(), decodeOptions);
				}

				catch (OutOfMemoryError e)
				{
					Bitmaps.dumpBitmap(thumbnail);
					Context m_AppContext = DocumentImage.getAppContext();
					Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
							Toast.LENGTH_LONG).show();
					// Returning here leaves both the drawable and the path null, so getThumbnail()
					// returns null for this object.
					return;
				}
				setThumbnail(new BitmapDrawable(thumbnail));
				this.path = pImage.getPath2Thumbnail();
			}
			else
			{
				// no thumbnail on disk yet, so create one from the original file
				Thumbnail.createAndSaveThumbnail(pImage);

				// Checks the same File again. It exists now only if createAndSaveThumbnail decoded
				// the original and wrote the JPEG; otherwise drawable and path stay null.
				if (thumbnail_File.exists())
				{
					Bitmap thumbnail = null;
					try
					{
						thumbnail = BitmapFactory.decodeFile(pImage.getPath2Thumbnail(), decodeOptions);
					}

					catch (OutOfMemoryError e)
					{
						Bitmaps.dumpBitmap(thumbnail);
						Context m_AppContext = DocumentImage.getAppContext();
						Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
								Toast.LENGTH_LONG).show();
						return;
					}
					setThumbnail(new BitmapDrawable(thumbnail));
					this.path = pImage.getPath2Thumbnail();
				}
			}
		}

	}

	/**
	 * Unlike the BitmapReference constructor, there is no placeholder here: a null attachment
	 * leaves both drawable and path null.
	 */
	public Thumbnail(Attachment pAttachment)
	{
		if (pAttachment != null)
		{
			File thumbnail_File = new File(pAttachment.getPath2Thumbnail());
			if (thumbnail_File.exists())
			{
				Bitmap thumbnail = null;
				try
				{
					thumbnail = BitmapFactory.decodeFile(pAttachment.getPath2Thumbnail(), decodeOptions);
				}

				catch (OutOfMemoryError e)
				{
					Bitmaps.dumpBitmap(thumbnail);
					Context m_AppContext = DocumentImage.getAppContext();
					Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
							Toast.LENGTH_LONG).show();
					return;
				}
				setThumbnail(new BitmapDrawable(thumbnail));
				this.path = pAttachment.getPath2Thumbnail();
			}
			else
			{
				// no thumbnail on disk yet, so create one from the original file
				Thumbnail.createAndSaveThumbnail(pAttachment);

				// The file exists only if the attachment was cached to disk and its original was
				// decoded and written out as a thumbnail.
				if (thumbnail_File.exists())
				{
					Bitmap thumbnail = null;
					try
					{
						thumbnail = BitmapFactory.decodeFile(pAttachment.getPath2Thumbnail(), decodeOptions);
					}

					catch (OutOfMemoryError e)
					{
						Bitmaps.dumpBitmap(thumbnail);
						Context m_AppContext = DocumentImage.getAppContext();
						Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
								Toast.LENGTH_LONG).show();
						return;
					}
					setThumbnail(new BitmapDrawable(thumbnail));
					this.path = pAttachment.getPath2Thumbnail();
				}
			}
		}
	}

	public Drawable getThumbnail()
	{
		return thumbnailDrawable;
	}

	public void setThumbnail(BitmapDrawable pThumbnailDrawable)
	{
		this.thumbnailDrawable = pThumbnailDrawable;
	}

	/**
	 * Decodes the full original named by getPath2File and writes a scaled copy to
	 * getPath2Thumbnail. It does nothing when the reference is null, the original is missing or
	 * the original cannot be decoded.
	 */
	public static void createAndSaveThumbnail(BitmapReference pBitmapRef)
	{
		if (pBitmapRef != null)
		{
			String thumbnailPath = pBitmapRef.getPath2Thumbnail();
			File originFile = new File(pBitmapRef.getPath2File());
			if (originFile.exists())
			{
				Bitmap original = null;
				try
				{
					original = BitmapFactory.decodeFile(pBitmapRef.getPath2File(), decodeOptions);
					if (original == null)
					{
						return;
					}
				}
				catch (OutOfMemoryError e)
				{
					Bitmaps.dumpBitmap(original);
					Context m_AppContext = DocumentImage.getAppContext();
					Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
							Toast.LENGTH_LONG).show();
					return;
				}

				createAndSaveThumbnail(original, new File(thumbnailPath));
				Bitmaps.dumpBitmap(original);
			}
		}


	}

	/**
	 * Scales the bitmap by its height against the thumbnail_image_height dimension, divided again
	 * by display density, then writes it as JPEG. For example, a 1200x1600 bitmap with a 200 px
	 * dimension at density 2.0 gives 1600/200 = 8, then 8/2 = 4, so the thumbnail is 300x400.
	 */
	public static void createAndSaveThumbnail(Bitmap pBitmapInMemory, File pFileName)
	{
		if ((pBitmapInMemory == null) || (pFileName == null))
		{
			return;
		}
		float thumbnailHeight = DocumentImage.getAppContext().getResources()
				.getDimension(R.dimen.thumbnail_image_height);
		float thumbnailScaleFactor = pBitmapInMemory.getHeight() / thumbnailHeight;
		float displayDensity = DocumentImage.getAppContext().getResources().getDisplayMetrics().density;

		Bitmap scaledTo = null;

		thumbnailScaleFactor /= displayDensity;

		JniBitmapHolder scalingHolder = new JniBitmapHolder();
		Bitmap dummy;
		try
		{
			scalingHolder.storeBitmap(pBitmapInMemory);

			int targetWidth = Math.round(pBitmapInMemory.getWidth() / thumbnailScaleFactor);
			int targetHeight = Math.round(pBitmapInMemory.getHeight() / thumbnailScaleFactor);

			// At density 1 or lower, the native target is enlarged by 1.5. With density 1 the
			// factor stays 8, so 150x200 becomes 225x300. The Java fallback below does not apply
			// this enlargement.
			if (displayDensity <= 1)
			{
				targetWidth = Math.round(targetWidth * 1.5f);
				targetHeight = Math.round(targetHeight * 1.5f);
			}

			scalingHolder.scaleBitmap(targetWidth, targetHeight, JniBitmapHolder.ScaleMethod.BilinearInterpolation);

			scaledTo = scalingHolder.getBitmapAndFree();

			// If native scaling yields no bitmap, Bitmap.createScaledBitmap scales in Java with
			// filtering, using the size before enlargement.
			if (scaledTo == null)
			{
				scaledTo = Bitmap.createScaledBitmap(pBitmapInMemory,
						Math.round(pBitmapInMemory.getWidth() / thumbnailScaleFactor),
						Math.round(pBitmapInMemory.getHeight() / thumbnailScaleFactor), true);
			}

			// The return value is kept so that it can be passed to dumpBitmap again once the try
			// block has finished.
			dummy = Bitmaps.dumpBitmap(pBitmapInMemory);

		}

		catch (OutOfMemoryError e)
		{
			// scaledTo is still null here if the error struck before scaling produced a bitmap.
			Bitmaps.dumpBitmap(scaledTo);
			Context m_AppContext = DocumentImage.getAppContext();
			Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
					Toast.LENGTH_LONG).show();
			return;
		}

		Bitmaps.dumpBitmap(dummy);

		FileOutputStream fileOutputStream = null;
		boolean written = false;
		try
		{
			fileOutputStream = new FileOutputStream(pFileName);
			// JPEG quality is 20 out of 100, dropped to 10 on Gingerbread and earlier.
			int compressionRate = 20;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
			{
				compressionRate = 10;
			}

			boolean compressed = scaledTo.compress(Bitmap.CompressFormat.JPEG, compressionRate, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			// written takes compress's result. If compress returned false or any exception was
			// caught, the finally block deletes the partly written file.
			written = compressed;

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fileOutputStream != null)
			{
				try
				{
					// Closing a second time after a successful close does nothing for a
					// FileOutputStream.
					fileOutputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (!written)
				{
					pFileName.delete();
				}
			}
		}

		Bitmaps.dumpBitmap(scaledTo);
	}

	/**
	 * The attachment variant processes only attachments cached to disk, then follows the same
	 * decode, scale and write steps as the BitmapReference variant.
	 */
	public static void createAndSaveThumbnail(Attachment pAttachment)
	{
		if (pAttachment.isCached2Disk())
		{
			String thumbnailPath = pAttachment.getPath2Thumbnail();
			File originFile = new File(pAttachment.getPath2File());
			if (originFile.exists())
			{
				Bitmap original = null;
				try
				{
					original = BitmapFactory.decodeFile(pAttachment.getPath2File(), decodeOptions);
					if (original == null)
					{
						return;
					}
				}
				catch (OutOfMemoryError e)
				{
					Bitmaps.dumpBitmap(original);
					Context m_AppContext = DocumentImage.getAppContext();
					Toast.makeText(m_AppContext, m_AppContext.getResources().getString(R.string.error_outofmemory),
							Toast.LENGTH_LONG).show();
					return;
				}

				createAndSaveThumbnail(original, new File(thumbnailPath));
				Bitmaps.dumpBitmap(original);
			}
		}
	}

	public String getPath()
	{
		return this.path;
	}
}
