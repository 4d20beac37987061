package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a Location extra into an address string for a ResultReceiver, using a coordinate-keyed
 * cache when the Geocoder gives nothing.
 */
public class FetchAddressIntentService extends JobIntentService {

    protected ResultReceiver resultReceiver;

    public static void enqueueWork(Context context, Intent work) {
        try {
            // Job id 141 must stay fixed for this class and differ from the app's other job ids,
            // such as 131.
            enqueueWork(context, FetchAddressIntentService.class,
                    141, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Any failure outside the inner handler, for example a missing extra, is reported as code
        // 1.
        try {
            // Get the location passed to this service through an extra.
            Location location = intent.getParcelableExtra("com.garvolix.weathersoft.radarsoft.widgetradar.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(FetchAddressIntentService.this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.garvolix.weathersoft.radarsoft.widgetradar.RECEIVER");

                List<Address> addresses = null;

                try {
                    // Geocoder errors leave addresses null, which leads to the cache lookup below.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                }

                // At most four decimals with trailing zeros dropped: 21.123456 gives "21.1235" and
                // 10.5 gives "10.5". The same format is used for saving and lookup, so the keys
                // match.
                DecimalFormat df = new DecimalFormat("#.####");

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    deliverCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddress = new ArrayList<>();

                    // Fetch the address lines using getAddressLine,
                    // join them, and send them to the receiver.
                    try {
                        // Lines are read from index 0 through getMaxAddressLineIndex inclusive. If
                        // a read fails, the lines already read are kept.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }

                    // The short form is the last two lines, and only when there are more than two.
                    // Otherwise it is an empty string.
                    if (addressFragments.size() > 2) {
                        shortAddress.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddress.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String addressLine = TextUtils.join(", ", addressFragments);
                    String truncateAddress = TextUtils.join(", ", shortAddress);

                    // Code 0 means success. The full-address setting picks which form is sent.
                    if (!AppUtils.isFullAddressEnabled(FetchAddressIntentService.this))
                        deliverResult(0, truncateAddress);
                    else
                        deliverResult(0, addressLine);

                    // Create cache here
                    GeoPlace geoPlace = new GeoPlace();
                    // Keyed by the rounded coordinates, so nearby points that round alike share
                    // one entry.
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = addressLine;
                    geoPlace.short_address_name = truncateAddress;
                    GeoPlaceCache.saveGeoPlace(FetchAddressIntentService.this, geoPlace);
                }
            } catch (Exception e) {
                deliverCachedAddress(location);
            }
        } catch (Exception e) {
            deliverResult(1, "No address found");
        }
    }

    /**
     * @param location Location
     * Lookup a cached address for a coordinate.
     * Find a GeoPlace object stored earlier for a particular coordinate.
     * Deliver the successful or failed result to the receiver.
     */
    private void deliverCachedAddress(Location location) {
        // Must match the format used when saving in onHandleWork, or lookups miss.
        DecimalFormat df = new DecimalFormat("#.####");

        // Look up a place stored earlier for these coordinates.
        GeoPlace geoPlace = GeoPlaceCache.getGeoPlace(FetchAddressIntentService.this,
                df.format(location.getLatitude()),
                df.format(location.getLongitude()));

        // A cache hit is sent with code 0 in the form the full-address setting picks. A miss is
        // sent with code 1.
        if (geoPlace != null) {
            if (!AppUtils.isFullAddressEnabled(FetchAddressIntentService.this))
                deliverResult(0, geoPlace.short_address_name);
            else
                deliverResult(0, geoPlace.full_address_name);
        } else {
            deliverResult(1, "No address found");
        }
    }

    /**
     * @param resultCode Result code
     * @param message Message address
     * Send a message to the receiver that requested an address
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.garvolix.weathersoft.radarsoft.widgetradar.RESULT_DATA_KEY", message);
        // Uses the receiver read in onHandleWork.
        resultReceiver.send(resultCode, bundle);
    }
}
