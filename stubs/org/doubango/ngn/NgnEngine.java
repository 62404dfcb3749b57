// Stand-in for the Doubango engine class NgnEngine (no media, in-memory): starts the native service and holds the services.
package org.doubango.ngn;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSoundService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.services.impl.NgnSoundService;

public class NgnEngine {
    protected static NgnEngine sInstance;
    private final NgnSipService sipService = new NgnSipService(NgnConfigurationService.INSTANCE);
    private final NgnSoundService soundService = new NgnSoundService();
    private boolean started;

    protected NgnEngine() {
    }

    public static boolean isSupported() {
        return true;
    }

    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return NgnNativeService.class;
    }

    /** Returns false when there is no application Context (the manifest must name NgnApplication). */
    public boolean start() {
        Context c = NgnApplication.getContext();
        if (c == null) {
            return false;
        }
        c.startService(new Intent(c, getNativeServiceClass()));
        return started = true;
    }

    public boolean stop() {
        // Here stop only sets the SIP state back to NONE without sending a registration event,
        // while the real engine also stops its other services; the native service started by
        // start() keeps running, and the sound flags keep their values.
        sipService.stopStack();
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public INgnSipService getSipService() {
        return sipService;
    }

    public INgnConfigurationService getConfigurationService() {
        return NgnConfigurationService.INSTANCE;
    }

    public INgnSoundService getSoundService() {
        return soundService;
    }
}
