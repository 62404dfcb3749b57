// Stand-in for the Doubango engine class NgnInviteEventArgs (no media, in-memory).
package org.doubango.ngn.events;

import android.os.Parcel;

import org.doubango.ngn.media.NgnMediaType;

public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.ACTION_INVITE_EVENT";
    private final long sessionId;
    private final NgnInviteEventTypes type;
    private final NgnMediaType mediaType;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType) {
        this.sessionId = sessionId;
        this.type = type;
        this.mediaType = mediaType;
    }

    public long getSessionId() {
        return sessionId;
    }

    public NgnInviteEventTypes getEventType() {
        return type;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(sessionId);
        p.writeInt(type.ordinal());
        p.writeInt(mediaType.ordinal());
    }

    public static final Creator<NgnInviteEventArgs> CREATOR = new Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel p) {
            return new NgnInviteEventArgs(p.readLong(), NgnInviteEventTypes.values()[p.readInt()], NgnMediaType.values()[p.readInt()]);
        }

        public NgnInviteEventArgs[] newArray(int n) {
            return new NgnInviteEventArgs[n];
        }
    };
}
