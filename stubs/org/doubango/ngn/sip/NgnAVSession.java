// Stand-in for the Doubango engine class NgnAVSession (no media, in-memory): call sessions in a static map, state changes broadcast as invite events.
package org.doubango.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.utils.NgnUriUtils;

public class NgnAVSession {
    private static final Map<Long, NgnAVSession> sessions = new LinkedHashMap<>();
    private static long lastId;
    private final long id;
    private final NgnMediaType mediaType;
    private final boolean outgoing;
    private volatile InviteState state = InviteState.NONE;
    private Context context;
    private String remoteUri;
    private long startTime = System.currentTimeMillis();
    private int refs, rotation;
    private boolean speakerOn, sendingVideo, frontCamera = true;

    private NgnAVSession(NgnMediaType mediaType, boolean outgoing) {
        this.mediaType = mediaType;
        this.outgoing = outgoing;
        synchronized (sessions) {
            id = ++lastId;
            sessions.put(id, this);
        }
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack stack, NgnMediaType mediaType) {
        return new NgnAVSession(mediaType, true);
    }

    /** For tests: the other side calls; the session starts INCOMING and an INCOMING event is broadcast. */
    public static NgnAVSession simulateIncoming(Context context, String remoteUri, NgnMediaType mediaType) {
        NgnAVSession s = new NgnAVSession(mediaType, false);
        s.context = context;
        s.remoteUri = remoteUri;
        s.send(InviteState.INCOMING, NgnInviteEventTypes.INCOMING);
        return s;
    }

    public static NgnAVSession getSession(long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    public static NgnAVSession getFirstActiveCallAndNot(long id) {
        synchronized (sessions) {
            for (NgnAVSession s : sessions.values()) {
                if (s.id != id && s.state.compareTo(InviteState.NONE) > 0 && s.state.compareTo(InviteState.TERMINATING) < 0) {
                    return s;
                }
            }
        }
        return null;
    }

    private void send(InviteState newState, NgnInviteEventTypes type) {
        state = newState;
        Context c = context != null ? context : NgnApplication.getContext();
        if (c != null) {
            c.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT)
                    .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(id, type, mediaType)));
        }
    }

    /**
     * No remote side acts here, so the session stays INPROGRESS until acceptCall() is called; it
     * never passes through REMOTE_RINGING or EARLY_MEDIA as a real call can.
     */
    public boolean makeCall(String uri) {
        remoteUri = uri;
        send(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS);
        return true;
    }

    /** Answers an incoming call (in tests, also the other side answering an outgoing one). */
    public boolean acceptCall() {
        startTime = System.currentTimeMillis();
        send(InviteState.INCALL, NgnInviteEventTypes.CONNECTED);
        return true;
    }

    /**
     * The session goes straight to TERMINATED without a TERMINATING step, and it leaves the map
     * first, so getSession(id) gives null once the event is sent.
     */
    public boolean hangUpCall() {
        synchronized (sessions) {
            sessions.remove(id);
        }
        send(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED);
        return true;
    }

    /** For tests: the other side ends the call. */
    public void simulateRemoteHangUp() {
        hangUpCall();
    }

    public long getId() {
        return id;
    }

    public void incRef() {
        refs++;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRemotePartyUri(String uri) {
        remoteUri = uri;
    }

    public String getRemotePartyUri() {
        return remoteUri;
    }

    public String getRemotePartyDisplayName() {
        return NgnUriUtils.getDisplayName(remoteUri);
    }

    public InviteState getState() {
        return state;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public long getStartTime() {
        return startTime;
    }

    public void toggleSpeakerphone() {
        speakerOn = !speakerOn;
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerOn = on;
    }

    public boolean isSendingVideo() {
        return sendingVideo;
    }

    public void setSendingVideo(boolean sending) {
        sendingVideo = sending;
    }

    public void toggleCamera() {
        frontCamera = !frontCamera;
    }

    /** No video: no view (the callers null-check). */
    public View startVideoConsumerPreview() {
        return null;
    }

    public View startVideoProducerPreview() {
        return null;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * This stub always returns 0 and ignores both the argument and the value stored by
     * setRotation, because no camera rotation is computed without media.
     */
    public int compensCamRotation(boolean preview) {
        return 0;
    }

    public DeviceInfo getRemoteDeviceInfo() {
        return new DeviceInfo();
    }

    public static class DeviceInfo {
        /** Unknown without media. */
        public String getOrientation() {
            return null;
        }
    }
}
