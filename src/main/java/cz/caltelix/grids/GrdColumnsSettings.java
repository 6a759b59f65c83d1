/*
 * Builds the column templates for several grids. Each method returns new TextViews in column
 * order, one per field, each tagged with the field's name. Every column shares the same
 * single-line, left-aligned, vertically centred style, 17sp text, 40px height and small padding,
 * and differs only in its tag and layout weight. Widths are zero, so a TableRow divides its width
 * purely by the weights.
 */
package cz.caltelix.grids;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GrdColumnsSettings {

	/**
	 * Six columns for the planned-order grid; the weights sum to 6.0, so the 3.4 description
	 * column takes about 57% of the row and each 0.3 column about 5%.
	 */
	public static List<TextView> getPlanZakazkaCS(Context ctx) {

        TextView labelTxtView;

        List<TextView> customerVehicleTxtViewList = new ArrayList<TextView>();

		//data source
		labelTxtView = new TextView(ctx);
		// The tag names the field this column shows, and the order of the adds is the order of the
		// columns.
		labelTxtView.setTag("DATA_SOURCE");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// A single line keeps every row at the fixed height; longer text is cut off instead of
		// wrapping.
		labelTxtView.setSingleLine();
		// Size 17 is in sp, TextView's default unit; the height of 40 and the padding are in
		// pixels.
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		// With width 0 the row splits its whole width by weight alone, so the length of the
		// content never widens a column.
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f)); //(width, height, weight)
		customerVehicleTxtViewList.add(labelTxtView);

		//plan order status
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("PLANNED_ORDER_STATUS");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f)); //(width, height, weight)
        customerVehicleTxtViewList.add(labelTxtView);

		//license tag
		labelTxtView = new TextView(ctx);
        labelTxtView.setTag("LICENSE_TAG");
        labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
        labelTxtView.setTextSize(17);
        labelTxtView.setPadding(5, 0, 0, 2);
        labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)); //(width, height, weight)
        customerVehicleTxtViewList.add(labelTxtView);

		//vehicle description
		labelTxtView = new TextView(ctx);
        labelTxtView.setTag("VEHICLE_DESCRIPTION");
        labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
        labelTxtView.setTextSize(17);
        labelTxtView.setPadding(5, 0, 0, 2);
        labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f)); //(width, height, weight)
        customerVehicleTxtViewList.add(labelTxtView);

		//customer label
        labelTxtView = new TextView(ctx);
        labelTxtView.setTag("CUSTOMER_LABEL");
        labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
        labelTxtView.setTextSize(17);
        labelTxtView.setPadding(5, 0, 0, 2);
        labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)); //(width, height, weight)
        customerVehicleTxtViewList.add(labelTxtView);

		//plan order number
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("PLANNED_ORDER_NO");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f)); //(width, height, weight)
		customerVehicleTxtViewList.add(labelTxtView);

	// A new list and new views on every call, so grids never share TextView instances.
	return customerVehicleTxtViewList;
	}

	/**
	 * Four history columns; the weights 0.6, 2.5, 0.45 and 0.4 sum to 3.95, so the description
	 * gets about 63% of the row width and the personal tag about 10%.
	 */
	public static List<TextView> getVozidloHistoryCS(Context ctx) {

        TextView labelTxtView;
        List<TextView> vehicleHistoryTxtViewCS = new ArrayList<TextView>();

		//HISTORY_TYPE_TXT
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("HISTORY_TYPE_TXT");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)); //(width, height, weight)
		vehicleHistoryTxtViewCS.add(labelTxtView);

		//HISTORY_DESCRIPTION
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("HISTORY_DESCRIPTION");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.5f));
		vehicleHistoryTxtViewCS.add(labelTxtView);

		//ITEM_NO
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("ITEM_NO");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.45f));
		vehicleHistoryTxtViewCS.add(labelTxtView);

		//PERSONAL_TAG
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("PERSONAL_TAG");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f));
		vehicleHistoryTxtViewCS.add(labelTxtView);


		return vehicleHistoryTxtViewCS;

	}

	/**
	 * Two columns with weight 1.0 each, so the description and the value each take half of the
	 * row.
	 */
	public static List<TextView> getVozidloInfoCS(Context ctx) {

        List<TextView> VehicleInfoTxtViewCS = new ArrayList<TextView>();
        TextView labelTxtView;


		//DESCRIPTION
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("DESCRIPTION");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)); //(width, height, weight)
		VehicleInfoTxtViewCS.add(labelTxtView);

		//VALUE
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("VALUE");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)); //(width, height, weight)
		VehicleInfoTxtViewCS.add(labelTxtView);


		return VehicleInfoTxtViewCS;
	}




	/**
	 * Same description/value shape as getVozidloInfoCS, built as separate views so the two grids
	 * can be changed independently.
	 */
	public static List<TextView> getZakaznikInfoCS(Context ctx) {
        List<TextView> customerInfoTxtViewCS = new ArrayList<TextView>();
        TextView labelTxtView;

		//DESCRIPTION
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("DESCRIPTION");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)); //(width, height, weight)
		customerInfoTxtViewCS.add(labelTxtView);

		//VALUE
		labelTxtView = new TextView(ctx);
		labelTxtView.setTag("VALUE");
		labelTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTxtView.setSingleLine();
		labelTxtView.setTextSize(17);
		labelTxtView.setPadding(5, 0, 0, 2);
		labelTxtView.setHeight(40);
		labelTxtView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)); //(width, height, weight)
		customerInfoTxtViewCS.add(labelTxtView);

		return customerInfoTxtViewCS;
	}




}
