package id.gits.compassqibla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String JAKARTA_ADDRESS = "Latitude -6.2\nLongitude 106.8, stand-in geocoder";
    private static final String JAKARTA_QIBLA = "65 degrees from North to West\n7917 KM to Mecca";

    private static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lastlocation", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void providersOff() {
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static Dialog openSetLocation(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.setlocation);
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog dialog, String longitude, String latitude) {
        ((EditText) dialog.findViewById(R.id.etlon)).setText(longitude);
        ((EditText) dialog.findViewById(R.id.etlat)).setText(latitude);
        dialog.findViewById(R.id.btnset).performClick();
    }

    @Test
    public void startWithFixShowsAddressQiblaAndDistanceAndSavesThem() {
        MainActivity activity = Launch.start(Launch.fix(-6.2, 106.8)).get();

        assertEquals(JAKARTA_ADDRESS, text(activity, R.id.txtloc));
        // The cardinal index here is -2, wrapped to "West".
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
        assertEquals("-6.2", pref().getString("latitude", null));
        assertEquals("106.8", pref().getString("longitude", null));
        assertEquals("Latitude -6.2", pref().getString("street", null));
        assertEquals("Longitude 106.8", pref().getString("city", null));
        assertEquals("stand-in geocoder", pref().getString("country", null));
    }
}
