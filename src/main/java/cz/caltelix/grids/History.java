/*
 * Activity that shows the vehicle history from the app-wide list, either in full or, when the
 * launching intent sets "shortVersion", only the entries flagged as brief. The same extra drives
 * both the title in onCreate and the filtering in setListView, and getCaptionView supplies the
 * bold header row.
 */
package cz.caltelix.grids;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.skodaauto.portablecheckin.R;
import cz.caltelix.adapters.VehicleHistoryArrayAdapter;
import cz.caltelix.data.DMVehicleHistory;
import cz.caltelix.data.PortableCheckin;

import java.util.ArrayList;
import java.util.List;

public class History extends BaseGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Grid type for the inherited base; CustomerVehiclesGrid sets 1.
        type = 2;

        // A missing extra counts as false and gives the full history title.
        if (getIntent().getBooleanExtra("shortVersion", false))
        {
            ((TextView)getActionBar().getCustomView().findViewById(com.evberel.signature_sdk.R.id.title)).setText(R.string.strucHistory);
        }
        else
        {
            ((TextView)getActionBar().getCustomView().findViewById(com.evberel.signature_sdk.R.id.title)).setText(R.string.historia);
        }
    }

    @Override
    public View getCaptionView() {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.item_vehicle_history, null);


        view.setBackgroundColor(getResources().getColor(R.color.grid_caption));

        // The colour-marker column stays blank in the header row.
        TextView personTxt = ((TextView) view.findViewById(R.id.personalIdColor));
        personTxt.setTypeface(null, Typeface.BOLD);
        personTxt.setText("");


        TextView text_view;
        text_view =     (TextView) view.findViewById(R.id.lblhistory_type_txt);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.typ));

        text_view =     (TextView) view.findViewById(R.id.lblHistory_description);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.popis));

        text_view =     (TextView) view.findViewById(R.id.lblItem_no);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.pp_nd_c));

        text_view =     (TextView) view.findViewById(R.id.lblPersonal_tag);
        text_view.setTypeface(null, Typeface.BOLD);
        text_view.setText(getResources().getText(R.string.os_c));

        return view;
    }

    @Override
    public void setListView() {

        List<DMVehicleHistory> theVehicleHistory;
        boolean shortVersion = getIntent().getBooleanExtra("shortVersion", false);

        // The full version, or a null list, passes through unchanged, so null reaches the toast
        // below.
        if (!shortVersion || PortableCheckin.vehicleHistoryList == null)
        {
            theVehicleHistory = PortableCheckin.vehicleHistoryList;
        }
        else
        {
            // short version keeps only the brief history entries
            theVehicleHistory = new ArrayList<>();
            // Example: five entries with two flagged brief_history give a two-row grid, keeping
            // the list order.
            for (DMVehicleHistory vh: PortableCheckin.vehicleHistoryList)
            {
                if (vh.brief_history)
                {
                    theVehicleHistory.add(vh);
                }
            }
        }

        // Only null shows the toast; a short version with no brief entries yields an empty list
        // and an empty grid with no message.
        if (theVehicleHistory == null) {
            Toast.makeText(History.this, getResources().getString(R.string.PrazdnyZoznam),
                    Toast.LENGTH_SHORT).show();
        } else {
            VehicleHistoryArrayAdapter vehicleHistoryAdapter = new VehicleHistoryArrayAdapter(
                    this, 0, android.R.layout.simple_list_item_1, theVehicleHistory);

            listView.setAdapter(vehicleHistoryAdapter);
        }
    }

}
