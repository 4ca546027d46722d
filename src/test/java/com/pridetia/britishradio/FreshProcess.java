package com.pridetia.britishradio;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Each test runs as a new process of the app. Robolectric resets Android's own state before every test,
 * but not the statics that live as long as the process: the support library's LocalBroadcastManager
 * (which would keep the previous tests' application and the receivers of their screens and services,
 * answering this test's broadcasts) and AudioCacheService's registry of cache maps (which would hand a
 * previous test's map to this test's service instead of loading its file). Robolectric finds this plugin
 * through META-INF/services and runs it before every test of every class.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Otherwise getInstance would return the previous test's manager, with its application and
        // receivers.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
    }

    /**
     * A renamed or missing field throws here, failing every test instead of leaking state.
     */
    private static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
