/*
 * Builds history rows in code instead of from a layout. A new TableRow gets a narrow colour cell
 * followed by the caption's column views. Every row, new or recycled, is then filled by looking
 * up, through reflection, the public DMVehicleHistory field named by each column's tag.
 */
package cz.caltelix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import cz.caltelix.data.DMVehicleHistory;
import cz.caltelix.grids.GrdColumnsSettings;

/**
 * Rows of History: a colour cell for the person, then the columns of
 * GrdColumnsSettings.getVozidloHistoryCS, each filled from the field its tag names.
 */
public class VehicleHistoryArrayAdapter extends ArrayAdapter<DMVehicleHistory> {

    public VehicleHistoryArrayAdapter(Context context, int resource, int textViewResourceId, List<DMVehicleHistory> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TableRow row = (TableRow) convertView;
        if (row == null) {
            row = new TableRow(getContext());
            // the colour cell takes the weight of personalIdColor in the caption (item_vehicle_history)
            row.addView(new TextView(getContext()), new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
            for (TextView column : GrdColumnsSettings.getVozidloHistoryCS(getContext())) {
                row.addView(column);
            }
        }
        DMVehicleHistory history = getItem(position);
        // A missing colour leaves the cell transparent, while a value that parseColor cannot read
        // throws.
        row.getChildAt(0).setBackgroundColor(history.personal_id_color == null
                ? Color.TRANSPARENT : Color.parseColor(history.personal_id_color));
        for (int i = 1; i < row.getChildCount(); i++) {
            TextView column = (TextView) row.getChildAt(i);
            try {
                // The loop starts at child 1 to skip the colour cell. The tag is lowercased with
                // Locale.ROOT, so a tag such as Item_No finds item_no whatever the device locale;
                // a tag with no public field of that name ends in IllegalStateException.
                Object value = DMVehicleHistory.class
                        .getField(((String) column.getTag()).toLowerCase(Locale.ROOT)).get(history);
                column.setText(value == null ? "" : value.toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return row;
    }
}
