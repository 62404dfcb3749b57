// Stand-in for the Doubango engine class NgnInviteSession (no media, in-memory): only its call states.
package org.doubango.ngn.sip;

public class NgnInviteSession {
    /** The order matters: NgnAVSession counts INCOMING..INCALL as active. */
    public enum InviteState {
        NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
    }
}
