/*
 * Checks MainActivity's texts, saved preferences, menu, set-location dialog, compass needle and
 * listener lifecycle under Robolectric. Each test starts the activity through Launch with a
 * simulated fix, saved preferences or disabled providers. It then reads the two text views, the
 * latest toast and the "lastlocation" preferences. Addresses come from ShadowAddressGeocoder, so
 * the expected address strings are built from its lines, and its counters let a test force empty
 * or failing lookups.
 */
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
    /**
     * Expected text whenever a fix, a saved pair or the dialog gives the activity -6.2, 106.8.
     */
    private static final String JAKARTA_QIBLA = "65 degrees from North to West\n7917 KM to Mecca";

    /**
     * The preference file name must match the one the activity writes, or every saved-value
     * assertion reads null.
     */
    private static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lastlocation", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With both providers off, the activity falls back on saved values or, if none are saved, on
     * defaults.
     */
    private static void providersOff() {
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Launch.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Clicks the item through the activity's shadow and takes the newest dialog, which is the one
     * that click opened.
     */
    private static Dialog openSetLocation(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.setlocation);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Longitude is filled first, matching the order of the dialog's checks; the click runs the
     * validation.
     */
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

    @Test
    public void bothProvidersOffUseDefaultsAndAntarcticaWhenNothingWasSaved() {
        providersOff();
        MainActivity activity = Launch.start(null).get();

        assertEquals("Your network and gps is disabled ! we're using your last location now!",
                ShadowToast.getTextOfLatestToast());
        // With nothing saved, the defaults are used for the address and the coordinates -90.0 and
        // -180.0 are stored.
        assertEquals("Antartica\n , Antartica", text(activity, R.id.txtloc));
        assertEquals("-90.0", pref().getString("latitude", null));
        assertEquals("-180.0", pref().getString("longitude", null));
    }

    @Test
    public void bothProvidersOffUseTheSavedLocationAndAddress() {
        // commit() writes at once, so the values are present before the activity reads them during
        // setup.
        pref().edit().putString("latitude", "-6.2").putString("longitude", "106.8")
                .putString("street", "Jalan 1").putString("city", "Kota").putString("country", "Negeri").commit();
        providersOff();
        MainActivity activity = Launch.start(null).get();

        assertEquals("Jalan 1\nKota, Negeri", text(activity, R.id.txtloc));
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
    }

    @Test
    public void providerOnWithoutFixUsesAndSavesTheSavedCoordinates() {
        pref().edit().putString("latitude", "-6.2").putString("longitude", "106.8").commit();
        // The providers stay on but no fix is simulated, so the activity has no current location
        // and takes the saved pair.
        MainActivity activity = Launch.start(null).get();

        assertEquals("we can't determine your location ! now we're using your last location !",
                ShadowToast.getTextOfLatestToast());
        assertEquals(JAKARTA_ADDRESS, text(activity, R.id.txtloc));
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
        assertEquals("-6.2", pref().getString("latitude", null));
    }

    @Test
    public void addressLookupAsksAgainAfterAnEmptyAnswerAndAnIOException() {
        ShadowAddressGeocoder.emptyAnswers = 1;
        ShadowAddressGeocoder.failures = 1;
        MainActivity activity = Launch.start(Launch.fix(-6.2, 106.8)).get();

        assertEquals(0, ShadowAddressGeocoder.emptyAnswers);
        assertEquals(0, ShadowAddressGeocoder.failures);
        assertEquals(JAKARTA_ADDRESS, text(activity, R.id.txtloc));

        // Three failures in a row end the lookup with a blank address rather than a frozen app.
        ShadowAddressGeocoder.failures = 3;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("", text(activity, R.id.txtloc));
        // The degree and distance text is unchanged, so a failed address lookup does not block the
        // qibla calculation.
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
    }

    @Test
    public void qiblaTextWithAnUnwrappedCardinalIndex() {
        MainActivity activity = Launch.start(Launch.fix(30.04, 31.24)).get();

        // Here the cardinal index falls inside the table without wrapping, giving "South East".
        assertEquals("224 degrees from North to South East\n1285 KM to Mecca", text(activity, R.id.txtdeg));
    }

    @Test
    public void needleTurnsTowardMeccaFromTheLastAngleWhileResumed() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an added orientation sensor the activity has nothing to listen to, and no
        // reading could be sent.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Location jakarta = Launch.fix(-6.2, 106.8);
        ActivityController<MainActivity> controller = Launch.start(jakarta);
        MainActivity activity = controller.get();
        // The declination is computed from the fix's coordinates, zero altitude and fix time, so
        // the expected angle follows the activity's own formula.
        float declination = new GeomagneticField(-6.2f, 106.8f, 0f, jakarta.getTime()).getDeclination();
        float bearing = jakarta.bearingTo(activity.meccalocation);

        // The first turn must start at 10 degrees and end at minus the sum of azimuth 100 and
        // declination, less the bearing to Mecca.
        float first = turn(sensors, activity, 100f, 10f);
        assertEquals(-(100f + declination - bearing), first, 0.01f);
        // The second reading must start from the first end angle, so the activity keeps its last
        // target between readings.
        turn(sensors, activity, 120f, first);
        // fillAfter keeps the needle at the end angle after the animation finishes.
        assertTrue(activity.findViewById(R.id.img).getAnimation().getFillAfter());

        controller.pause();
        // Pausing must unregister the sensor listener.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    /** Sends one orientation reading and returns the angle the needle is turned to. */
    private static float turn(SensorManager sensors, MainActivity activity, float azimuth, float from) {
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The azimuth goes in values[0]; the other two orientation values are zero.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {azimuth, 0f, 0f}).build());
        Animation needle = activity.findViewById(R.id.img).getAnimation();
        // RotateAnimation has no getters for its angles, so they are read from its private fields.
        assertEquals(from, (float) ReflectionHelpers.getField(needle, "mFromDegrees"), 0.001f);
        return ReflectionHelpers.getField(needle, "mToDegrees");
    }

    @Test
    public void actionBarMenuHasSetLocationAndRefresh() {
        Menu menu = shadowOf(Launch.start(null).get()).getOptionsMenu();

        assertEquals("Set location", menu.findItem(R.id.setlocation).getTitle().toString());
        assertEquals("Refresh", menu.findItem(R.id.refresh).getTitle().toString());
    }

    @Test
    public void setLocationDialogSavesAndShowsAValidPairAndCancelCloses() {
        MainActivity activity = Launch.start(Launch.fix(30.04, 31.24)).get();

        Dialog dialog = openSetLocation(activity);
        dialog.findViewById(R.id.btncancel).performClick();
        assertFalse(dialog.isShowing());

        dialog = openSetLocation(activity);
        enter(dialog, "106.8", "-6.2");
        assertFalse(dialog.isShowing());
        assertEquals("-6.2", pref().getString("latitude", null));
        assertEquals("106.8", pref().getString("longitude", null));
        assertEquals(JAKARTA_ADDRESS, text(activity, R.id.txtloc));
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
    }

    @Test
    public void setLocationDialogRejectsEmptyAndOutOfRangeValuesLongitudeFirst() {
        MainActivity activity = Launch.start(Launch.fix(30.04, 31.24)).get();
        Dialog dialog = openSetLocation(activity);

        // An empty longitude triggers the empty-value message even though the latitude is valid.
        enter(dialog, "", "10");
        assertEquals("Please enter the value!", ShadowToast.getTextOfLatestToast());
        // Both values are out of range, and the longitude message wins because longitude is
        // checked first.
        enter(dialog, "181", "91");
        assertEquals("(Longitude) Don't enter value that smaller than -180 or higher than 180!",
                ShadowToast.getTextOfLatestToast());
        enter(dialog, "10", "-91");
        assertEquals("(Lattitude) Don't enter value that smaller than -90 or higher than 90!",
                ShadowToast.getTextOfLatestToast());
        // "-" and "." are not numbers, yet they count as empty. After all four rejections the
        // dialog is still open and the start fix is still saved.
        enter(dialog, "-", ".");
        assertEquals("Please enter the value!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("30.04", pref().getString("latitude", null));
        assertEquals("31.24", pref().getString("longitude", null));
    }

    @Test
    public void locationUpdateReplacesLocationAndRefreshRedrawsText() {
        ActivityController<MainActivity> controller = Launch.start(Launch.fix(30.04, 31.24));
        MainActivity activity = controller.get();

        shadowOf(Launch.locationManager()).simulateLocation(Launch.fix(-6.2, 106.8));
        // The update reaches the listener through the main looper, so idling the looper delivers
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-6.2, activity.mylocation.getLatitude(), 0);
        // An update replaces mylocation but leaves the text as it was until a refresh.
        assertNotEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(JAKARTA_QIBLA, text(activity, R.id.txtdeg));
        assertEquals("-6.2", pref().getString("latitude", null));
        // One update listener is registered while the activity lives, and destroying the activity
        // removes it.
        assertEquals(1, shadowOf(Launch.locationManager()).getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(shadowOf(Launch.locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
