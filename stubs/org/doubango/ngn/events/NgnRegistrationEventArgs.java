// Stand-in for the Doubango engine class NgnRegistrationEventArgs (no media, in-memory).
package org.doubango.ngn.events;

import android.os.Parcel;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.ACTION_REGISTRATION_EVENT";
    private final NgnRegistrationEventTypes type;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes type) {
        this.type = type;
    }

    public NgnRegistrationEventTypes getEventType() {
        return type;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(type.ordinal());
    }

    public static final Creator<NgnRegistrationEventArgs> CREATOR = new Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel p) {
            return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.values()[p.readInt()]);
        }

        public NgnRegistrationEventArgs[] newArray(int n) {
            return new NgnRegistrationEventArgs[n];
        }
    };
}
