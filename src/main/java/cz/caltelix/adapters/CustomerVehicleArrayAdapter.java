/*
 * Binds each DMCustomer_vehicle in the list to one row view. It inflates the given layout only
 * when the list has no recycled row to hand back, then copies five of the vehicle's fields into
 * the row's text views by their ids.
 */
package cz.caltelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import cz.caltelix.data.DMCustomer_vehicle;
import cz.skodaauto.portablecheckin.R;

/**
 * Rows of CustomerVehiclesGrid: the given layout with the same columns as the grid's caption.
 */
public class CustomerVehicleArrayAdapter extends ArrayAdapter<DMCustomer_vehicle> {

    /**
     * ArrayAdapter keeps its layout id private, so getView needs this copy to inflate new rows.
     */
    private final int resource;

    public CustomerVehicleArrayAdapter(Context context, int resource, List<DMCustomer_vehicle> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so it must come from the same layout and carry all
        // five label ids; attachToRoot false leaves adding the row to the list itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        DMCustomer_vehicle customerVehicle = getItem(position);
        ((TextView) view.findViewById(R.id.lblLicenseTag)).setText(customerVehicle.license_tag);
        ((TextView) view.findViewById(R.id.lblVin)).setText(customerVehicle.vin);
        ((TextView) view.findViewById(R.id.lblVehicleDescription)).setText(customerVehicle.vehicle_description);
        ((TextView) view.findViewById(R.id.lblCustomerLabel)).setText(customerVehicle.customer_label);
        ((TextView) view.findViewById(R.id.lblPlannedOrderNo)).setText(customerVehicle.planned_order_no);
        return view;
    }
}
