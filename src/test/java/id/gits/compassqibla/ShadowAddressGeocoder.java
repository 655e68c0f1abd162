// Stand-in for the phone's geocoder service, which the host lacks (Robolectric's own Geocoder
// answers no address). It answers one address made from the coordinates it is asked about; a test
// may first make it answer empty or fail a number of times.
package id.gits.compassqibla;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowAddressGeocoder {
    /**
     * Number of coming lookups that answer an empty list; these are spent before any failures.
     */
    static int emptyAnswers;
    /**
     * Number of coming lookups that throw IOException; each call spends at most one empty answer
     * or one failure.
     */
    static int failures;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<>();
        if (emptyAnswers > 0) {
            emptyAnswers--;
            return addresses;
        }
        if (failures > 0) {
            failures--;
            throw new IOException("geocoder stand-in asked to fail");
        }
        Address address = new Address(Locale.getDefault());
        // The two lines carry the queried coordinates as doubles, so -6.2 gives "Latitude -6.2".
        address.setAddressLine(0, "Latitude " + latitude);
        address.setAddressLine(1, "Longitude " + longitude);
        address.setCountryName("stand-in geocoder");
        addresses.add(address);
        return addresses;
    }
}
