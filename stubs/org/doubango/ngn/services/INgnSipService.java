// Stand-in for the Doubango engine interface INgnSipService (no media, in-memory).
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipSession.ConnectionState;
import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {
    ConnectionState getRegistrationState();

    boolean stopStack();

    boolean isRegistered();

    boolean register(Context context);

    boolean unRegister();

    NgnSipStack getSipStack();
}
