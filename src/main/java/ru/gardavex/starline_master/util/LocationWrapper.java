/*
 * Tracks whether location is switched on and passes each change to native code through
 * setLocationEnabled. start registers a receiver for provider-change broadcasts and then pushes
 * the current state once, so native code has a value before any broadcast arrives. Each later
 * broadcast re-reads the state and pushes it again. stop unregisters that same receiver, so it
 * must come after start: unregistering a receiver that was never registered throws.
 */
package ru.gardavex.starline_master.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class LocationWrapper {
    private static final String LOG_TAG = "LocationWrapper.java";

    private final BroadcastReceiver m_locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean res = false;
            try {
                // A null action throws here. The catch logs it and leaves res false, so nothing is
                // pushed to native code.
                res = intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION);
            }
            catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
            }
            if (res) setLocationEnabled(isLocationEnabled(context));
        }
    };

    public LocationWrapper() { }

    public void start(Context ctx) {
        // From Android 13 the registration takes an export flag, and here the receiver is
        // registered as exported. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(m_locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
        }
        else {
            ctx.registerReceiver(m_locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        setLocationEnabled(isLocationEnabled(ctx));
    }

    public void stop (Context ctx) {
        ctx.unregisterReceiver(m_locationReceiver);
    }
    /**
     * Checks only the network provider's state. If the lookup throws, including on a null service,
     * the error is logged and false is returned.
     */
    public boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean res = false;
        try {
            res = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return res;
    }

    /**
     * If the location settings screen cannot be started, the failure is logged rather than thrown.
     */
    public void showSettings(Context ctx) {
        try {
            ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
    }

    // JNI helper
    private static native void setLocationEnabled(boolean enable);

}
