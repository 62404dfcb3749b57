// Stand-in for the Doubango engine class NgnSipSession (no media, in-memory): only its connection states.
package org.doubango.ngn.sip;

public class NgnSipSession {
    public enum ConnectionState {
        NONE, CONNECTING, CONNECTED, TERMINATING, TERMINATED
    }
}
