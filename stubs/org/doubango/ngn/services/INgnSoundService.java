// Stand-in for the Doubango engine interface INgnSoundService (no media, in-memory).
package org.doubango.ngn.services;

public interface INgnSoundService {
    void startRingTone();

    void stopRingTone();

    void startRingBackTone();

    void stopRingBackTone();
}
