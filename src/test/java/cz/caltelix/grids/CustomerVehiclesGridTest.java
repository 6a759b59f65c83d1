/*
 * Runs the CustomerVehiclesGrid activity over PortableCheckin.Customer_vehicles. That static list
 * is read when the activity starts, so each test fills it first. The test checks the action bar
 * title, the column caption and the row texts. It also checks that clicking a row finishes the
 * activity with a result intent aimed at CommunicationService. An empty list must show a toast and
 * leave the list with no adapter.
 */
package cz.caltelix.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.caltelix.communications.CommunicationService;
import cz.caltelix.data.DMCustomer_vehicle;
import cz.caltelix.data.PortableCheckin;
import cz.skodaauto.portablecheckin.R;

@RunWith(RobolectricTestRunner.class)
public class CustomerVehiclesGridTest {

    /**
     * VIN and planned order number are built from the id, so each row can be told apart by its
     * text.
     */
    private static DMCustomer_vehicle vehicle(int id, String licenseTag) {
        DMCustomer_vehicle vehicle = new DMCustomer_vehicle();
        vehicle.vehicle_id = id;
        vehicle.license_tag = licenseTag;
        vehicle.vin = "VIN" + id;
        vehicle.vehicle_description = "Octavia";
        vehicle.customer_label = "Novak";
        vehicle.planned_order_no = "PO" + id;
        return vehicle;
    }

    /**
     * Each pick starts a fresh activity. Idling the main looper lets the list lay out its rows
     * before the click is performed.
     */
    private static CustomerVehiclesGrid pick(int position) {
        CustomerVehiclesGrid grid = Robolectric.setupActivity(CustomerVehiclesGrid.class);
        ShadowLooper.idleMainLooper();
        shadowOf(grid.listView).performItemClick(position);
        return grid;
    }

    @Test
    public void listsTheVehiclesUnderTheCaptionAndReturnsThePickedOne() {
        // The second vehicle has id 0, to check how a zero id is sent back.
        PortableCheckin.Customer_vehicles = new ArrayList<>(Arrays.asList(vehicle(42, "1AB 2345"), vehicle(0, "2CD 6789")));

        CustomerVehiclesGrid grid = Robolectric.setupActivity(CustomerVehiclesGrid.class);
        ShadowLooper.idleMainLooper();
        assertEquals(grid.getString(R.string.Naplanovane_zakazky),
                ((TextView) grid.getActionBar().getCustomView().findViewById(com.evberel.signature_sdk.R.id.title)).getText().toString());
        // No captionInclude view may be found; the caption row is read as the first child of
        // gridCaption.
        assertNull(grid.findViewById(R.id.captionInclude));
        View caption = ((ViewGroup) grid.findViewById(R.id.gridCaption)).getChildAt(0);
        assertEquals(grid.getString(R.string.VIN), ((TextView) caption.findViewById(R.id.lblVin)).getText().toString());
        assertEquals(2, grid.listView.getAdapter().getCount());
        // Row 1 must show the second vehicle, the one with id 0.
        View row = grid.listView.getChildAt(1);
        assertEquals("2CD 6789", ((TextView) row.findViewById(R.id.lblLicenseTag)).getText().toString());
        assertEquals("VIN0", ((TextView) row.findViewById(R.id.lblVin)).getText().toString());
        assertEquals("PO0", ((TextView) row.findViewById(R.id.lblPlannedOrderNo)).getText().toString());

        grid = pick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        Intent result = shadowOf(grid).getResultIntent();
        assertEquals(CommunicationService.class.getName(), result.getComponent().getClassName());
        assertEquals(9, result.getIntExtra("type", 0));
        // Vehicle id 42 goes into the extra as a string.
        assertEquals("42", result.getStringExtra("vehicleId"));
        assertTrue(grid.isFinishing());

        grid = pick(1);
        result = shadowOf(grid).getResultIntent();
        assertEquals(9, result.getIntExtra("type", 0));
        // Id 0 counts as no vehicle: the type extra stays, but vehicleId is left out.
        assertFalse(result.hasExtra("vehicleId"));
    }

    @Test
    public void anEmptyListShowsTheEmptyListToast() {
        PortableCheckin.Customer_vehicles = new ArrayList<>();

        CustomerVehiclesGrid grid = Robolectric.setupActivity(CustomerVehiclesGrid.class);
        assertEquals(grid.getString(R.string.PrazdnyZoznam), ShadowToast.getTextOfLatestToast());
        // With no vehicles, no adapter is set on the list.
        assertNull(grid.listView.getAdapter());
    }
}
