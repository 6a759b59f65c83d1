/*
 * Checks the columns GrdColumnsSettings builds for planned orders. The first four carry database
 * field names as their tags. The six columns' layout weights add up to 6.
 */
package cz.caltelix.grids;

import static org.junit.Assert.assertEquals;

import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrdColumnsSettingsTest {

    @Test
    public void planOrderColumnsCarryTheirFieldTagsAndWeights() {
        List<TextView> columns = GrdColumnsSettings.getPlanZakazkaCS(RuntimeEnvironment.getApplication());
        String[] tags = {"DATA_SOURCE", "PLANNED_ORDER_STATUS", "LICENSE_TAG", "VEHICLE_DESCRIPTION"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], columns.get(i).getTag());
        }
        float total = 0;
        for (TextView column : columns) {
            total += ((TableRow.LayoutParams) column.getLayoutParams()).weight;
        }
        assertEquals(6, columns.size());
        assertEquals(6.0f, total, 0.001f);
        // The vehicle description column takes 3.4 of the total 6, so the other five columns share
        // 2.6.
        assertEquals(3.4f, ((TableRow.LayoutParams) columns.get(3).getLayoutParams()).weight, 0.001f);
    }
}
