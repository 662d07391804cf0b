/*
 * Starts MainActivity through Robolectric after resetting the static state kept between tests:
 * MainActivity's three flags, NativeSide's recorded calls and FileProvider's cache. AUTHORITY is
 * the provider authority the tests pass to FileProvider.getUriForFile.
 */
package ru.gardavex.starline_master;

import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import host.NativeSide;
import ru.gardavex.starline_master.main.MainActivity;

/**
 * Starts MainActivity as Android does, after clearing the static state that outlives a test.
 */
public class TestHost {
    public static final String AUTHORITY = "ru.gardavex.starline_master.fileprovider";

    public static MainActivity start(Intent intent) {
        reset();
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    public static void reset() {
        MainActivity.hasInstance = false;
        MainActivity.isInitialized = false;
        MainActivity.isIntentPending = false;
        NativeSide.clear();
        // sCache is a private static field of FileProvider, so it is reached by reflection and
        // emptied here.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
