/*
 * Robolectric tests of SupportedDevicesDialog shown on a bare Activity. The first test checks the
 * three labels against their string resources. It then checks that toggling the opt-out check box
 * stores and then removes the DisableSupportedDeviceCheck flag, and that OK dismisses the dialog.
 * The second test, under native graphics, checks that the title does not wrap.
 */
package cz.caltelix.portablecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cz.skodaauto.portablecheckin.R;

@RunWith(RobolectricTestRunner.class)
public class SupportedDevicesDialogTest {

    @Test
    public void showsTheWarningStoresTheOptOutAndClosesOnOk() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SupportedDevicesDialog dialog = new SupportedDevicesDialog(activity);
        dialog.show();
        assertEquals(activity.getString(R.string.Warning_unsuported_device), ((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals(activity.getString(R.string.Unsuported_device_dialog), ((TextView) dialog.findViewById(R.id.lblDialogText)).getText().toString());
        assertEquals(activity.getString(R.string.dont_show_next_time), ((TextView) dialog.findViewById(R.id.lblDisableOpen)).getText().toString());

        // The test opens the preferences file named after the package, so the assertions below
        // hold only if the dialog writes to this same file.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        dialog.findViewById(R.id.chkDisableOpen).performClick();
        assertTrue(preferences.getBoolean("DisableSupportedDeviceCheck", false));
        dialog.findViewById(R.id.chkDisableOpen).performClick();
        // The second click removes the key rather than storing false, so contains, not getBoolean,
        // is what tells the two states apart.
        assertFalse(preferences.contains("DisableSupportedDeviceCheck"));

        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleFitsOnOneLine() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SupportedDevicesDialog dialog = new SupportedDevicesDialog(activity);
        dialog.show();
        // Lets the pending layout pass run, because getLineCount gives 0 before the text is laid
        // out; native graphics mode makes the measured line width follow real font metrics.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((TextView) dialog.findViewById(R.id.lblTitle)).getLineCount());
    }
}
