/*
 * Extends the image loader's downloader so that image URIs it does not handle itself can come from
 * the app's database or from an absolute file path. Each such image is read fully into memory and
 * returned as a byte stream, and any other URI falls back to the base class.
 */
package cz.caltelix.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.io.Files;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageDownloader extends BaseImageDownloader {

    final String TAG = ImageDownloader.class.getSimpleName();
    private static final String SCHEME_DB = "db";
    private static final String DB_URI_PREFIX = SCHEME_DB + "://";
    private static final String SCHEME_FILE = "/";
    private PortableCheckin app;
    private Cursor cursor;

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public ImageDownloader(Context context) {
        super(context);
        // The context passed in must be the PortableCheckin instance, or this cast throws.
        app = (PortableCheckin) context;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream stream;
        if (imageUri.startsWith(DB_URI_PREFIX)) {
            String imageHash=imageUri.substring(DB_URI_PREFIX.length());
            Cursor dbCursor= app.getSilhouetteImage(imageHash);
            byte[] imageData;
            try {
                imageData = dbCursor.getBlob(dbCursor.getColumnIndex("IMAGE"));
                Log.d(TAG,String.format("image byte length =%d",imageData.length));
            } finally {
                dbCursor.close();
            }
            stream=new ByteArrayInputStream(imageData);
        }
        else if (imageUri.startsWith(SCHEME_FILE)){
            File f=new File(imageUri);
            byte[] imageData = Files.toByteArray(f);  // Guava
            Log.d(TAG,String.format("image file byte length =%d",imageData.length));
            stream=new ByteArrayInputStream(imageData);
        } else {
            stream=super.getStreamFromOtherSource(imageUri,extra);
        }
        return stream;
    }
}
