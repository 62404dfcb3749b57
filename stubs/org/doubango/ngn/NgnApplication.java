// Stand-in for the Doubango engine class NgnApplication (no media, in-memory): the app's Application, giving the engine a Context.
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;

public class NgnApplication extends Application {
    private static NgnApplication sInstance;
    private static boolean sPowerLock;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static boolean acquirePowerLock() {
        return sPowerLock = true;
    }

    public static boolean releasePowerLock() {
        sPowerLock = false;
        return true;
    }
}
