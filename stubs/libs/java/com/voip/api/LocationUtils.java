// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: reverse geocoding through
// android.location.Geocoder.
package com.voip.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * Returns {country name, address line}; entries stay empty when the geocoder knows nothing.
     */
    public static String[] geocodeAddr(Context context, double latitude, double longitude) {
        String[] result = {"", ""};
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                result[0] = address.getCountryName() == null ? "" : address.getCountryName();
                result[1] = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : result[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
