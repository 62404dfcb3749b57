// Stand-in for the Doubango engine class NgnMessagingEventArgs (no media, in-memory; only the action name is used).
package org.doubango.ngn.events;

public class NgnMessagingEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.doubango.ngn.events.ACTION_MESSAGING_EVENT";
}
