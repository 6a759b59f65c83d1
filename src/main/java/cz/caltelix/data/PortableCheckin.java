package cz.caltelix.data;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The check-in application. It holds the lists the grids show and the app's database, where the
 * vehicle silhouette images are kept by their hash, and hands ImageDownloader to the image loader.
 */
public class PortableCheckin extends Application {

    private static final String DATABASE_NAME = "portablecheckin.db";

    /** Customer vehicles for CustomerVehiclesGrid; never null. */
    public static List<DMCustomer_vehicle> Customer_vehicles = new ArrayList<>();
    /** History of the current vehicle for History; null until one is loaded. */
    public static List<DMVehicleHistory> vehicleHistoryList;

    private SQLiteDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        database = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS SILHOUETTE_IMAGES (IMAGE_HASH TEXT PRIMARY KEY, IMAGE BLOB)");
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new ImageDownloader(this)).build());
    }

    /**
     * The silhouette image stored under the hash, as a cursor on its row with the IMAGE column.
     */
    public Cursor getSilhouetteImage(String imageHash) {
        Cursor cursor = database.rawQuery("SELECT IMAGE FROM SILHOUETTE_IMAGES WHERE IMAGE_HASH = ?",
                new String[]{imageHash});
        cursor.moveToFirst();
        return cursor;
    }
}
