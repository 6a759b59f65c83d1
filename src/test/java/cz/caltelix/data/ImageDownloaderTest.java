package cz.caltelix.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private PortableCheckin app;

    /**
     * Encodes a blank RGB image of the given size, so its dimensions alone show which source was
     * loaded.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Before
    public void startTheApplication() {
        // The image loader is a singleton that outlives Robolectric's earlier applications: start
        // this test's application again so that it registers its own ImageDownloader.
        ImageLoader.getInstance().destroy();
        // Calling onCreate again after destroy is what registers this application's downloader
        // with the loader.
        app = (PortableCheckin) RuntimeEnvironment.getApplication();
        app.onCreate();
    }

    @Test
    public void loadsTheSilhouetteFromTheDatabaseAndAnImageFromAFilePath() throws Exception {
        // The row must be in the table before loading, because the lookup finds it by IMAGE_HASH.
        SQLiteDatabase database = app.openOrCreateDatabase("portablecheckin.db", Context.MODE_PRIVATE, null);
        ContentValues row = new ContentValues();
        row.put("IMAGE_HASH", "a1b2");
        row.put("IMAGE", png(3, 2));
        database.insertOrThrow("SILHOUETTE_IMAGES", null, row);
        File file = new File(app.getCacheDir(), "photo.png");
        Files.write(file.toPath(), png(4, 5));

        Bitmap silhouette = ImageLoader.getInstance().loadImageSync("db://a1b2");
        assertEquals(3, silhouette.getWidth());
        assertEquals(2, silhouette.getHeight());
        Bitmap photo = ImageLoader.getInstance().loadImageSync(file.getAbsolutePath());
        assertEquals(4, photo.getWidth());
        assertEquals(5, photo.getHeight());
    }
}
