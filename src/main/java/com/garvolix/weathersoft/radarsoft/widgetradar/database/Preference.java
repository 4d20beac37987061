/*
 * Reads and writes the saved address list through PreferenceHelper as Gson JSON under
 * "KEY_ADDRESS_LIST". The anonymous TypeToken keeps List<Address> at runtime, so Gson builds
 * Address objects rather than maps. A read gives null when nothing is stored or the JSON does not
 * fit.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.database;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The places the user saved, without the current place.
 */
public class Preference {

    /**
     * The cast from Object cannot be checked, because the generic element type is erased at
     * runtime.
     */
    @SuppressWarnings("unchecked")
    public static List<Address> getAddressList(Context context) {
        return (List<Address>) PreferenceHelper.getObjectSPR("KEY_ADDRESS_LIST",
                new TypeToken<List<Address>>() {
                }.getType(), context);
    }

    public static void saveAddressList(Context context, List<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, "KEY_ADDRESS_LIST", context);
    }
}
