/*
 * Checks LocationWrapper against the network provider. After start, the state at start time and
 * each later change reach NativeSide.locationStates once the main looper idles. After stop,
 * changes are no longer recorded, but isLocationEnabled still reads the current state.
 * showSettings opens the location source settings screen.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.NativeSide;
import ru.gardavex.starline_master.TestHost;
import ru.gardavex.starline_master.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationWrapperTest {

    @Test
    public void networkLocationStateReachesNativeSide() {
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN));
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationWrapper location = new LocationWrapper();

        location.start(activity);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // false is recorded at start, and true after the provider is enabled.
        assertEquals(List.of(false, true), NativeSide.locationStates);
        assertTrue(location.isLocationEnabled(activity));

        location.stop(activity);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 2 because the change made after stop is not reported.
        assertEquals(2, NativeSide.locationStates.size());
        assertFalse(location.isLocationEnabled(activity));

        location.showSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }
}
