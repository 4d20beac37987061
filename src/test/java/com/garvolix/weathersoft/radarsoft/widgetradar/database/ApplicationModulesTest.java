/*
 * Checks how ApplicationModules builds the place list from stored preferences: saved places alone,
 * with the stored current place put first and flagged, and back to saved places alone once the
 * current-location setting is off. It also checks that getAddressId and getAddressById round-trip
 * every listed place, the current one included.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.database;

import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {


    @Test
    public void theCurrentPlaceComesFirstAndEachPlaceIsFoundByItsId() {
        Context context = RuntimeEnvironment.getApplication();
        // Only saved places are stored at this point, so there is no current address yet.
        Preference.saveAddressList(context, Arrays.asList(TestBackend.place("Berlin, Germany", 52.52, 13.405),
                TestBackend.place("Rome, Italy", 41.9028, 12.4964)));
        assertEquals(2, ApplicationModules.getAddressList(context).size());
        assertNull(ApplicationModules.getCurrentAddress(context));

        // Storing an address under KEY_OBJECT_ADDRESS is what makes it the current place at the
        // head of the list.
        PreferenceHelper.saveObjectSPR(TestBackend.place("Paris,France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals(Arrays.asList("Paris,France", "Berlin, Germany", "Rome, Italy"),
                Arrays.asList(list.get(0).getFormatted_address(), list.get(1).getFormatted_address(),
                        list.get(2).getFormatted_address()));
        assertTrue(list.get(0).isCurrentAddress);
        // The id of each entry must find that same entry again, so ids must differ between places.
        for (Address address : list) {
            assertEquals(address.getFormatted_address(), ApplicationModules.getAddressById(context,
                    ApplicationModules.getAddressId(address)).getFormatted_address());
        }
        // A null address gives an empty id instead of throwing.
        assertEquals("", ApplicationModules.getAddressId(null));

        // The current place is still stored but is no longer listed once the setting is off.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        assertEquals("Berlin, Germany", ApplicationModules.getAddressList(context).get(0).getFormatted_address());
    }
}
