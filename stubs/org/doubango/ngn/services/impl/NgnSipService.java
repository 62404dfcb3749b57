// Stand-in for the Doubango engine class NgnSipService (no media, in-memory): registration succeeds when the identity and proxy are set.
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class NgnSipService implements INgnSipService {
    private final INgnConfigurationService config;
    private final NgnSipStack stack = new NgnSipStack();
    private volatile ConnectionState state = ConnectionState.NONE;
    private Context context;

    public NgnSipService(INgnConfigurationService config) {
        this.config = config;
    }

    public ConnectionState getRegistrationState() {
        return state;
    }

    public boolean stopStack() {
        state = ConnectionState.NONE;
        return true;
    }

    public boolean isRegistered() {
        return state == ConnectionState.CONNECTED;
    }

    /**
     * Unlike the real service, which answers from the network later, the state is already
     * CONNECTED or TERMINATED when register returns, and only the broadcasts are posted later. So
     * isRegistered() can be true before REGISTRATION_INPROGRESS is delivered.
     */
    public boolean register(Context context) {
        this.context = context;
        boolean ok = isSet(NgnConfigurationEntry.IDENTITY_IMPI) && isSet(NgnConfigurationEntry.IDENTITY_IMPU)
                && isSet(NgnConfigurationEntry.NETWORK_PCSCF_HOST);
        state = ConnectionState.CONNECTING;
        send(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
        state = ok ? ConnectionState.CONNECTED : ConnectionState.TERMINATED;
        send(ok ? NgnRegistrationEventTypes.REGISTRATION_OK : NgnRegistrationEventTypes.REGISTRATION_NOK);
        return ok;
    }

    public boolean unRegister() {
        state = ConnectionState.TERMINATING;
        send(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS);
        state = ConnectionState.TERMINATED;
        send(NgnRegistrationEventTypes.UNREGISTRATION_OK);
        return true;
    }

    public NgnSipStack getSipStack() {
        return stack;
    }

    private boolean isSet(String key) {
        return !NgnStringUtils.isNullOrEmpty(config.getString(key, null));
    }

    private void send(NgnRegistrationEventTypes type) {
        if (context != null) {
            // Delivered later, as a real stack answers from the network after register() returns.
            new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)
                    .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type))));
        }
    }
}
