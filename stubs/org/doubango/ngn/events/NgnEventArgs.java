// Stand-in for the Doubango engine class NgnEventArgs (no media, in-memory): base of the broadcast event args.
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.EXTRA_EMBEDDED";

    public int describeContents() {
        return 0;
    }
}
