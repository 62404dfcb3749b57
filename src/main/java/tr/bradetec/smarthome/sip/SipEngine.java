/*
 * Provides one shared engine, created on first request and kept in the inherited sInstance, and
 * makes the engine use BradetecNativeService as its native service.
 */
package tr.bradetec.smarthome.sip;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.NgnNativeService;

import tr.bradetec.smarthome.BradetecNativeService;

public class SipEngine extends NgnEngine {
    public static SipEngine getInstance() {
        if (sInstance == null) {
            sInstance = new SipEngine();
        }
        return (SipEngine) sInstance;
    }

    @Override
    public Class<? extends NgnNativeService> getNativeServiceClass() {
        return BradetecNativeService.class;
    }
}
