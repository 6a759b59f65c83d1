/*
 * Activity that lists the customer vehicles held in the app-wide list and returns the one the user
 * taps to the screen that started it. onCreate sets the title and grid type and strips the
 * inherited caption include, getCaptionView supplies a bold header row, and setListView fills the
 * list and wires the click listener only when there is data.
 */
package cz.caltelix.grids;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cz.skodaauto.portablecheckin.R;
import cz.caltelix.adapters.CustomerVehicleArrayAdapter;
import cz.caltelix.communications.CommunicationService;
import cz.caltelix.data.DMCustomer_vehicle;
import cz.caltelix.data.PortableCheckin;

public class CustomerVehiclesGrid extends BaseGridActivity {

    /**
     * The tapped vehicle goes back to the caller as the activity result; the intent names
     * CommunicationService with type 9 but is passed through setResult, not started here.
     */
    AdapterView.OnItemClickListener onCustomerVehicleClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick (AdapterView<?> parent, View view, int position, long id)
        {
            DMCustomer_vehicle customerVehicle = (DMCustomer_vehicle) listView.getAdapter().getItem(position);
                Intent msgIntent =  new Intent(CustomerVehiclesGrid.this, CommunicationService.class);
                msgIntent.putExtra("type", 9);
                // "vehicleId" is added only when the id is positive, so with an id of 0 the caller
                // gets the type extra alone.
                if (customerVehicle.vehicle_id > 0)
                {
                    msgIntent.putExtra("vehicleId", String.valueOf(customerVehicle.vehicle_id));
                }
                setResult(RESULT_OK, msgIntent);
                finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((TextView)getActionBar().getCustomView().findViewById(com.evberel.signature_sdk.R.id.title)).setText(R.string.Naplanovane_zakazky);

        View include;
        ViewGroup viewGroup;

        // Drop the caption include from the inherited layout so that it takes no space on this
        // screen.
        include = findViewById(R.id.captionInclude);
        viewGroup = (ViewGroup)include.getParent();
        viewGroup.removeView(include);

        // Grid type for the inherited base; History sets 2.
        type = 1;

    }

    @Override
    public View getCaptionView() {

        // The header reuses a vehicle row layout, tinted with the caption colour, and puts bold
        // column titles in place of data.
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.item_customer_vehicle, null);

        view.setBackgroundColor(getResources().getColor(R.color.grid_caption));

        TextView text_view;
        text_view =     (TextView) view.findViewById(R.id.lblLicenseTag);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.RZV));

        text_view =     (TextView) view.findViewById(R.id.lblVin);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.VIN));

        text_view =     (TextView) view.findViewById(R.id.lblVehicleDescription);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.Vozidlo));

        text_view =     (TextView) view.findViewById(R.id.lblCustomerLabel);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.Zakaznik));

        text_view =     (TextView) view.findViewById(R.id.lblPlannedOrderNo);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.plan_zak_cis));

        return view;
    }


    @Override
    public void setListView() {

        // Adapter over the static PortableCheckin.Customer_vehicles list; when it is empty only a
        // toast shows, and the list view gets neither adapter nor click listener.
        CustomerVehicleArrayAdapter customerVehicleArrayAdapter = new CustomerVehicleArrayAdapter(this, R.layout.item_planned_order, PortableCheckin.Customer_vehicles);

        if (customerVehicleArrayAdapter.isEmpty())
        {
            Toast.makeText(CustomerVehiclesGrid.this, getResources().getString(R.string.PrazdnyZoznam), Toast.LENGTH_SHORT).show();
        }
        else
        {
            listView.setAdapter(customerVehicleArrayAdapter);
            listView.setOnItemClickListener(onCustomerVehicleClickListener);
        }
    }

}
