// Stand-in for the Doubango engine class NgnNativeService (no media, in-memory): a plain unbound Service.
package org.doubango.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NgnNativeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
