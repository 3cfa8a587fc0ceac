/*
 * Starts InitActivity with GPS turned off and checks that the dialog it shows asks the user to
 * enable location.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void firstScreenWithoutLocationAsksForIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Turned off before the activity is built, so its start-up check sees no GPS.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(InitActivity.class).setup();
        // Idling the main looper runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The full message is passed as the failure text.
        assertTrue(message, message.contains(context.getString(R.string.enable_locations)));
    }
}
