/*
 * Runs MainActivity on the host through Robolectric and prints the location text, the qibla text
 * and the latest toast. The start test reads latitude and longitude from system properties. fix
 * turns them into a GPS Location. start hands that fix to the shadow location manager before it
 * builds the activity, so the fix is already there when setup runs. locationManager gives that
 * shared manager, and MainActivityTest reuses all three helpers.
 */
package id.gits.compassqibla;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does: the location provider is given the fix the user names, if
 * any, then MainActivity is created, started and resumed, and what the screen shows is printed.
 * mvn -q test -Dtest=Launch -Dlatitude=-6.2 -Dlongitude=106.8
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        String latitude = System.getProperty("latitude");
        String longitude = System.getProperty("longitude");
        // A fix needs both properties; with either absent the activity starts with none, and a
        // non-numeric value throws NumberFormatException.
        MainActivity activity = start(latitude == null || longitude == null ? null
                : fix(Double.parseDouble(latitude), Double.parseDouble(longitude))).get();
        System.out.println(((TextView) activity.findViewById(R.id.txtloc)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.txtdeg)).getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time stamp is also read by the needle test, which builds the GeomagneticField for
        // declination from it.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static ActivityController<MainActivity> start(Location fix) {
        if (fix != null) {
            shadowOf(locationManager()).simulateLocation(fix);
        }
        // setup() takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
