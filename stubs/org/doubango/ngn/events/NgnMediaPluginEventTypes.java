// Stand-in for the Doubango engine enum NgnMediaPluginEventTypes (no media, in-memory).
package org.doubango.ngn.events;

public enum NgnMediaPluginEventTypes {
    STARTED_OK
}
