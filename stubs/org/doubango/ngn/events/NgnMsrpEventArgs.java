// Stand-in for the Doubango engine class NgnMsrpEventArgs (no media, in-memory; only the action name is used).
package org.doubango.ngn.events;

public class NgnMsrpEventArgs {
    public static final String ACTION_MSRP_EVENT = "org.doubango.ngn.events.ACTION_MSRP_EVENT";
}
