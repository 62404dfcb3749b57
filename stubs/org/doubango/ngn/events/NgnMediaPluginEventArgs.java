// Stand-in for the Doubango engine class NgnMediaPluginEventArgs (no media, in-memory; nothing here sends it).
package org.doubango.ngn.events;

import android.os.Parcel;

public class NgnMediaPluginEventArgs extends NgnEventArgs {
    public static final String ACTION_MEDIA_PLUGIN_EVENT = "org.doubango.ngn.events.ACTION_MEDIA_PLUGIN_EVENT";
    private final NgnMediaPluginEventTypes type;

    public NgnMediaPluginEventArgs(NgnMediaPluginEventTypes type) {
        this.type = type;
    }

    public NgnMediaPluginEventTypes getEventType() {
        return type;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(type.ordinal());
    }

    public static final Creator<NgnMediaPluginEventArgs> CREATOR = new Creator<NgnMediaPluginEventArgs>() {
        public NgnMediaPluginEventArgs createFromParcel(Parcel p) {
            return new NgnMediaPluginEventArgs(NgnMediaPluginEventTypes.values()[p.readInt()]);
        }

        public NgnMediaPluginEventArgs[] newArray(int n) {
            return new NgnMediaPluginEventArgs[n];
        }
    };
}
