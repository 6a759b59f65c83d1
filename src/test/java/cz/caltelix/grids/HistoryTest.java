/*
 * Opens the History activity in its short version over PortableCheckin.vehicleHistoryList. The
 * list is set before launch because the activity reads it on start. Only entries with
 * brief_history set appear, so of the two entries one row remains. The test checks the title,
 * caption, colour cell and row texts.
 */
package cz.caltelix.grids;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.caltelix.data.DMVehicleHistory;
import cz.caltelix.data.PortableCheckin;
import cz.skodaauto.portablecheckin.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * personal_id_color is a colour string or null, and the description is built from the type.
     */
    private static DMVehicleHistory entry(boolean brief, String type, String colour) {
        DMVehicleHistory history = new DMVehicleHistory();
        history.brief_history = brief;
        history.history_type_txt = type;
        history.history_description = type + " done";
        history.item_no = "7";
        history.personal_tag = "315";
        history.personal_id_color = colour;
        return history;
    }

    @Test
    public void theShortVersionListsTheBriefEntriesInTheHistoryColumns() {
        PortableCheckin.vehicleHistoryList = Arrays.asList(entry(false, "Wash", null), entry(true, "Service", "#FF0000"));
        // The shortVersion extra selects the brief listing and the strucHistory title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class).putExtra("shortVersion", true);

        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(history.getString(R.string.strucHistory),
                ((TextView) history.getActionBar().getCustomView().findViewById(com.evberel.signature_sdk.R.id.title)).getText().toString());
        View caption = ((ViewGroup) history.findViewById(R.id.gridCaption)).getChildAt(0);
        assertEquals(history.getString(R.string.popis), ((TextView) caption.findViewById(R.id.lblHistory_description)).getText().toString());
        assertEquals(1, history.listView.getAdapter().getCount());
        ViewGroup row = (ViewGroup) history.listView.getChildAt(0);
        // Child 0 is a colour cell whose background must be the parsed "#FF0000". The text columns
        // start at child 1, hence i + 1 below.
        assertEquals(Color.RED, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
        String[] columns = {"Service", "Service done", "7", "315"};
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], ((TextView) row.getChildAt(i + 1)).getText().toString());
        }
    }
}
