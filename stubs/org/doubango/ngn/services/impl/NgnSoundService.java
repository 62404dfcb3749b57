// Stand-in for the Doubango engine class NgnSoundService (no media, in-memory): tones are only flags.
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnSoundService;

public class NgnSoundService implements INgnSoundService {
    public boolean ringTone, ringBackTone;

    public void startRingTone() {
        ringTone = true;
    }

    public void stopRingTone() {
        ringTone = false;
    }

    public void startRingBackTone() {
        ringBackTone = true;
    }

    public void stopRingBackTone() {
        ringBackTone = false;
    }
}
