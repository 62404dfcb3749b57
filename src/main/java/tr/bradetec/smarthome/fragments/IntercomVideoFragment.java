/*
 * Shows one SIP audio or video call session as a screen, swapping mainLayout between a trying
 * view, an in-call view and a closing state as the session's invite state changes. onCreateView
 * finds the session by the "sessionId" argument, locks the orientation, inflates the layout and
 * registers a receiver for invite and media-plugin broadcasts. onViewCreated then calls
 * refreshView to pick the first view. After that, the receiver routes events to handleSipEvent and
 * handleMediaEvent, which recompute isVideoCall and choose the view again, while currentView stops
 * a show method from rebuilding the view already shown. onResume starts a one-second timer for the
 * elapsed-time label, and onDestroy cancels the timer and the snapshot download, unregisters the
 * receiver and restores the orientation.
 */
package tr.bradetec.smarthome.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMediaPluginEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnTimer;
import org.doubango.ngn.utils.NgnUriUtils;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.sip.SipManager;
import tr.bradetec.smarthome.tasks.ImageDownloadTask;
import tr.bradetec.smarthome.tasks.OpenDoorTask;

public class IntercomVideoFragment extends BaseFragment {

    private static final PrefixedLogger logger = new PrefixedLogger("IntercomVideoFragment");
    /**
     * Turns elapsed milliseconds, wrapped in a Date, into a minutes-and-seconds label; it is used
     * only inside the runnables the timer task posts to the UI thread.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Records which screen mainLayout holds: ViewNone before the first show, ViewTrying and
     * ViewInCall while those views are up, and ViewTermwait once closing has been scheduled.
     */
    private enum ViewType {
        ViewNone, ViewTrying, ViewInCall, ViewProxSensor, ViewTermwait;
    }

    private NgnAVSession session = null;
    private ViewType currentView = ViewType.ViewNone;
    /**
     * The "-1" default matches the fallback that onCreateView passes to getString when the
     * argument is absent.
     */
    private String sessionId = "-1";

    /**
     * True when the session's media type is AudioVideo or Video; it decides whether the in-call
     * view adds the video frames and shows the video and camera buttons.
     */
    private boolean isVideoCall = true;
    /**
     * Requested orientation saved in onCreateView before it is locked, and put back in onDestroy.
     */
    private int originalOrientation = -1;
    private Context context = null;
    private RelativeLayout mainLayout;
    private LinearLayout controlsLayout;
    private LinearLayout callInfoLayout;
    private View tryingView;
    private FrameLayout remoteVideoFrame;
    private FrameLayout localVideoFrame;
    private View inCallView;
    private TextView statusText;
    private TextView remoteText;
    private TextView elapsedText;
    /**
     * Started only by showTryingView for an incoming call from the intercom id; showInCallView,
     * refreshView and onDestroy cancel it.
     */
    private ImageDownloadTask snapshotTask = null;
    /**
     * Kept from onCreateView so the show methods can inflate their layouts on first use.
     */
    private LayoutInflater inflater;

    private final NgnTimer timer = new NgnTimer();
    /**
     * Stops onResume from scheduling timerTask a second time when the fragment resumes again.
     */
    private boolean timerStarted = false;

    /**
     * The sessionId put here is what onCreateView uses to look up the call session.
     */
    public static Bundle createArguments(String sessionId) {
        Bundle oBundle = new Bundle();
        oBundle.putString("screen_id", "SCREEN_INTERCOM_VIDEO_CALL");
        oBundle.putString("sessionId", sessionId);
        return oBundle;
    }

    public IntercomVideoFragment() {
        // Field initializers run before this body even when they appear later in the class, so
        // controller is already set from SipManager.getInstance().
        controller.start();
    }

    /**
     * These arguments carry no sessionId, so onCreateView falls back to "-1" for the session
     * lookup.
     */
    public static IntercomVideoFragment newInstance() {
        final IntercomVideoFragment fragment = new IntercomVideoFragment();
        Bundle args = new Bundle();
        args.putString("screen_id", "SCREEN_INTERCOM_VIDEO_CALL");
        fragment.setArguments(args);
        return fragment;
    }

    private SipManager controller = SipManager.getInstance();
    /**
     * Registered in onCreateView for both actions and unregistered in onDestroy; a receiver
     * registered this way runs onReceive on the main thread, so the handlers update views
     * directly.
     */
    BroadcastReceiver inviteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
                handleSipEvent(intent);
            } else if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(intent.getAction())) {
                handleMediaEvent(intent);
            }
        }
    };

    private void handleMediaEvent(Intent intent) {
        final String action = intent.getAction();
        if (NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.equals(action)) {
            // session is not null on this path, because the receiver is registered only after
            // onCreateView has found the session.
            final NgnMediaPluginEventArgs args = intent.getParcelableExtra(NgnMediaPluginEventArgs.EXTRA_EMBEDDED);

            if (args == null) {
                logger.error("handleMediaEvent invalid event args");
                return;
            }
            logger.debug("handleMediaEvent args.getEventType=" + args.getEventType());
            // Only STARTED_OK is handled: isVideoCall is recomputed from the now-started media
            // before refreshView chooses the view again; every other plugin event is ignored.
            switch (args.getEventType()) {
                case STARTED_OK:
                    isVideoCall = ((this.session.getMediaType() == NgnMediaType.AudioVideo) || (this.session.getMediaType() == NgnMediaType.Video));
                    refreshView();
                    break;
            }
        }
    }

    /**
     * Builds the in-call controls and media views. When already in ViewInCall it does nothing
     * unless updateRequired is true, which handleSipEvent passes after MEDIA_UPDATED so a change
     * between audio and video rebuilds the screen.
     */
    private void showInCallView(boolean updateRequired) {
        if (this.currentView != ViewType.ViewInCall || updateRequired) {
            logger.debug("loadInCallVideoView tetiklendi");
            // The snapshot loop holds AsyncTask's serial executor (in-call open door) until cancelled.
            if (snapshotTask != null)
                snapshotTask.cancel();

            callInfoLayout.setVisibility(LinearLayout.VISIBLE);
            controlsLayout.setVisibility(LinearLayout.VISIBLE);
            // The listeners are set again on every rebuild; setOnClickListener replaces the
            // earlier listener, so a button never gets two.
            final ImageButton btnOpenDoor = (ImageButton) controlsLayout.findViewById(R.id.btnOpenDoor);
            final ImageButton btnMute = (ImageButton) controlsLayout.findViewById(R.id.btnSpeakerOnOff);
            final ImageButton btnEnableVideo = (ImageButton) controlsLayout.findViewById(R.id.btnEnableVideo);
            final ImageButton btnSwitchCam = (ImageButton) controlsLayout.findViewById(R.id.btnSwitchCamera);

            btnOpenDoor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // execute() runs on AsyncTask's serial executor, which is why the snapshot
                    // loop is cancelled at the top of this method.
                    new OpenDoorTask(getActivity()).execute();
                }
            });

            btnMute.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag tracks the icon shown: with no tag or microphone_off, a tap shows
                    // microphone; the next tap shows microphone_off. Each tap also toggles the
                    // session's speakerphone.
                    if (btnMute.getTag() == null || btnMute.getTag().equals(R.drawable.microphone_off)) {
                        btnMute.setTag(R.drawable.microphone);
                        btnMute.setImageResource(R.drawable.microphone);
                    } else {
                        btnMute.setTag(R.drawable.microphone_off);
                        btnMute.setImageResource(R.drawable.microphone_off);
                    }

                    if (session != null)
                        session.toggleSpeakerphone();
                }
            });

            btnEnableVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips the current sending state, so a tap while video is sent stops it and
                    // the next tap starts it again.
                    if (session != null)
                        startStopVideo(!session.isSendingVideo());
                }
            });

            btnSwitchCam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (session != null)
                        session.toggleCamera();
                }
            });

            if (session.isOutgoing())
                statusText.setText(R.string.outgoingCall);
            else
                statusText.setText(R.string.incomingCall);

            // Load In-Call view
            if (this.inCallView == null) {
                // Inflated once and reused on later rebuilds; the local and remote frames are
                // looked up only at that first inflation.
                this.inCallView = inflater.inflate(R.layout.view_call_video, null);
                this.localVideoFrame = (FrameLayout) this.inCallView.findViewById(R.id.frmLocal);
                this.remoteVideoFrame = (FrameLayout) this.inCallView.findViewById(R.id.frmRemote);
            }

            // Clears the trying view. For an audio-only call nothing is added back, so only the
            // call info and controls layouts stay visible.
            this.mainLayout.removeAllViews();

            if (this.isVideoCall) {
                this.mainLayout.addView(this.inCallView);
                showVideoPreview();
                // Re-applies the session's current sending state so the camera button icon and the
                // local preview match it after a rebuild.
                startStopVideo(session.isSendingVideo());
            }

            btnEnableVideo.setVisibility(this.isVideoCall ? View.VISIBLE : View.GONE);
            btnSwitchCam.setVisibility(this.isVideoCall ? View.VISIBLE : View.GONE);
            logger.debug("mCurrentView=ViewType.ViewInCall");
            this.currentView = ViewType.ViewInCall;
        } else
            logger.debug("loadInCallVideoView tetiklenmedi!");
    }

    private void handleSipEvent(Intent intent) {
        final String action = intent.getAction();
        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);

            if (args == null) {
                logger.error("handleSipEvent invalid event args");
                return;
            }
            // Events for other sessions are dropped; REMOTE_TRANSFER_INPROGESS from another
            // session is only logged.
            if (args.getSessionId() != this.session.getId()) {
                if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_INPROGESS) {
                    logger.error("handleSipEvent REMOTE_TRANSFER_INPROGESS");
                }
                return;
            }

            // The view is chosen from the session's own state, not from the event type; the event
            // type only matters inside the in-call branch.
            NgnInviteSession.InviteState inviteState = this.session.getState();
            logger.debug("handleSipEvent mAVSession.getState=" + this.session.getState());

            switch (inviteState) {
                case EARLY_MEDIA:
                case INCALL:
                    controller.stopRingTone();
                    // Each EARLY_MEDIA or INCALL event turns the ring tone and speakerphone off
                    // before the in-call view is shown.
                    session.setSpeakerphoneOn(false);
                    // Passing false makes repeated in-call events cheap, because the view is
                    // already current; only MEDIA_UPDATED below forces a rebuild.
                    showInCallView(false);

                    if (session != null) {
                        // The elapsed-time label update was started in onResume (a TimerTask is
                        // scheduled only once).
                        session.setRotation(session.compensCamRotation(true));
                    }

                    logger.debug("handleSipEvent args.getEventType=" + args.getEventType());
                    switch (args.getEventType()) {
                        case REMOTE_DEVICE_INFO_CHANGED:
                            logger.debug(String.format("Remote device i changed: orientation: %s", session.getRemoteDeviceInfo().getOrientation()));
                            break;
                        case LOCAL_TRANSFER_TRYING:
                        case LOCAL_TRANSFER_FAILED:
                        case LOCAL_TRANSFER_ACCEPTED:
                        case LOCAL_TRANSFER_COMPLETED:
                        case LOCAL_TRANSFER_NOTIFY:
                        case REMOTE_TRANSFER_NOTIFY:
                        case REMOTE_TRANSFER_REQUESTED:
                        case REMOTE_TRANSFER_FAILED:
                        case REMOTE_TRANSFER_COMPLETED:
                            break;
                        case MEDIA_UPDATED:
                            // Media may have been renegotiated, so the video flag is recomputed
                            // before the forced rebuild.
                            this.isVideoCall = ((this.session.getMediaType() == NgnMediaType.AudioVideo)
                                    || (this.session.getMediaType() == NgnMediaType.Video));
                            showInCallView(true);
                            break;
                        default:
                            logger.warn("args.getEventType default");
                            break;
                    }
                    break;
                case INCOMING:
                case INPROGRESS:
                case REMOTE_RINGING:
                    NgnUriUtils.getDisplayName(this.session.getRemotePartyUri());
                    // INCOMING, INPROGRESS and REMOTE_RINGING all use the trying view;
                    // showTryingView itself tells incoming calls from outgoing ones.
                    showTryingView();

                    break;
                case TERMINATING:
                case TERMINATED:
                    showTermView();
                    break;
            }
        }
    }

    /**
     * Does nothing for an audio-only call. Otherwise it sets the camera icon and tag, tells the
     * session whether to send video, and rebuilds or hides the local preview.
     */
    private void startStopVideo(boolean startVideo) {
        logger.debug("startStopVideo(" + startVideo + ")");
        if (this.isVideoCall) {
            final ImageButton btnEnableVideo = (ImageButton) controlsLayout.findViewById(R.id.btnEnableVideo);
            if (!startVideo) {
                btnEnableVideo.setTag(R.drawable.no_camera);
                btnEnableVideo.setImageResource(R.drawable.no_camera);
            } else {
                btnEnableVideo.setTag(R.drawable.camera_gray);
                btnEnableVideo.setImageResource(R.drawable.camera_gray);
            }

            this.session.setSendingVideo(startVideo);

            // localVideoFrame is set only once the in-call view has been inflated, so before that
            // only the icon and the session flag change.
            if (this.localVideoFrame != null) {
                this.localVideoFrame.removeAllViews();
                if (startVideo) {
                    View localPreview = (View) this.session.startVideoProducerPreview();
                    if (localPreview != null) {
                        ViewParent vp;
                        // A view can have only one parent, so the preview is detached from any
                        // earlier container before addView.
                        if ((vp = localPreview.getParent()) != null && vp instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) vp;
                            vg.removeView(localPreview);
                        }
                        if (localPreview instanceof SurfaceView) {
                            ((SurfaceView) localPreview).setZOrderOnTop(true);
                        }
                        localVideoFrame.addView(localPreview);
                        localVideoFrame.bringChildToFront(localPreview);
                    }
                    localVideoFrame.bringToFront();
                }
                ViewParent vp;
                if ((vp = localVideoFrame.getParent()) != null && vp instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) vp;
                    // The frame's parent container is shown only while video is sent, so a stopped
                    // camera leaves no empty box.
                    vg.setVisibility(startVideo ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Shows ringing controls plus an optional intercom snapshot. It returns at once when already
     * in ViewTrying, so repeated ringing events neither reset listeners nor start a second
     * snapshot download.
     */
    private void showTryingView() {
        if (this.currentView == ViewType.ViewTrying) {
            logger.debug("already mCurrentView=ViewType.ViewTrying");
            return;
        }

        logger.debug("loadTryingView()");

        // trying view
        if (this.tryingView == null) {
            // Inflated once; the children below are looked up and their listeners rebound on each
            // show.
            this.tryingView = inflater.inflate(R.layout.intercom_call_trying, null);
        }

        final TextView tvStatus = (TextView) this.tryingView.findViewById(R.id.tvStatus);
        final TextView tvRemote = (TextView) this.tryingView.findViewById(R.id.tvRemote);
        final ImageButton btnPick = (ImageButton) this.tryingView.findViewById(R.id.btnPick);
        final ImageButton btnEndCall = (ImageButton) this.tryingView.findViewById(R.id.btnHang);
        final ImageButton btnSoundOff = (ImageButton) this.tryingView.findViewById(R.id.btnSoundOff);
        final ImageButton btnOpenDoor = (ImageButton) this.tryingView.findViewById(R.id.btnOpenDoor);
        final FrameLayout flayRemoteCam = (FrameLayout) this.tryingView.findViewById(R.id.flayRemoteCam);
        final ImageView imgRemoteSnapshot = (ImageView) this.tryingView.findViewById(R.id.imgRemoteSnapshot);

        final boolean isIncomingCall;

        btnPick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                session.acceptCall();
            }
        });
        btnEndCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                session.hangUpCall();
            }
        });

        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Runs on the thread pool rather than the serial executor, so it is not queued
                // behind the snapshot loop that may be running on this screen.
                new OpenDoorTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        });

        btnSoundOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SipManager.getInstance().stopRingTone();
            }
        });
        // Only INCOMING counts as incoming and shows the pick-up button; INPROGRESS and
        // REMOTE_RINGING are treated as outgoing.
        switch (session.getState()) {
            case INCOMING:
                tvStatus.setText(R.string.incomingCall);
                btnPick.setVisibility(View.VISIBLE);
                isIncomingCall = true;
                break;
            default:
                tvStatus.setText(R.string.outgoingCall);
                btnPick.setVisibility(View.GONE);
                isIncomingCall = false;
                break;
        }
        tvRemote.setText(session.getRemotePartyDisplayName());

        this.mainLayout.removeAllViews();
        // Fills mainLayout and anchors the trying view to its top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.mainLayout.addView(this.tryingView, params);
        logger.debug("mCurrentView=ViewType.ViewTrying");
        this.currentView = ViewType.ViewTrying;
        // The in-call info and controls stay hidden until showInCallView makes them visible again.
        this.callInfoLayout.setVisibility(View.GONE);
        this.controlsLayout.setVisibility(View.GONE);

        // Show the intercom camera snapshot for incoming intercom calls
        String remotePartyDisplayName = session.getRemotePartyDisplayName();
        // The snapshot is fetched only when the call is incoming and the caller's display name
        // equals the configured intercom SIP id; a failed fetch is retried after 1000 ms.
        if (session.getState() == NgnInviteSession.InviteState.INCOMING && remotePartyDisplayName.equals(AppSettings.getIntercomSipId(getActivity()))) {
            logger.debug("Remote ip-cam visible");
            flayRemoteCam.setVisibility(View.VISIBLE);

            ProgressBar progress = (ProgressBar) flayRemoteCam.findViewById(R.id.pbLoading);
            this.snapshotTask = new ImageDownloadTask(this.context, imgRemoteSnapshot, progress);
            this.snapshotTask.setCredentials(AppSettings.getIntercomHttpUser(context), AppSettings.getIntercomHttpPassword(context));
            this.snapshotTask.setRetryDelay(1000);
            // execute() uses the serial executor, which is why showInCallView cancels this task
            // before its own door button can run.
            this.snapshotTask.execute(new String[]{AppSettings.getIpCamSnapshotUrl(context)});
        } else {
            logger.debug("Remote ip-cam invisible");
            flayRemoteCam.setVisibility(View.GONE);
        }

        // setText above reset the status, so the role suffix is appended once per show, worded for
        // incoming or outgoing direction.
        if (remotePartyDisplayName.equals(AppSettings.getIntercomSipId(context))) {
            tvStatus.append(isIncomingCall ? " (Güvenlik arıyor...)" : " (Güvenlik aranıyor...)");
        } else if (remotePartyDisplayName.equals(AppSettings.getReceptionSipId(context))) {
            tvStatus.append(isIncomingCall ? " (Resepsiyon arıyor...)" : " (Resepsiyon aranıyor...)");
        }

    }

    /**
     * Runs once per screen: it stops the elapsed-time updates, shows the hang-up message and
     * schedules the screen to close. Later TERMINATING or TERMINATED events return early.
     */
    private void showTermView() {
        if (this.currentView == ViewType.ViewTermwait) {
            logger.debug("loadTermView() tetiklenmedi!");
            return;
        }

        logger.debug("loadTermView() tetiklendi.");

        // timerStarted stays true after this, so onResume does not schedule on this timer again.
        this.timer.cancel();
        this.statusText.setText(R.string.msgHangingUpCall);
        // The screen is closed 1000 ms later, so the status is drawn and the UI thread stays free.
        this.statusText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScreenManager.closeScreen(IntercomVideoFragment.this);
            }
        }, 1000);
        // Set right after scheduling the close, so a TERMINATED event following TERMINATING does
        // not post a second close.
        this.currentView = ViewType.ViewTermwait;
    }

    /**
     * Called only from showInCallView for video calls, after the in-call view has set
     * remoteVideoFrame.
     */
    private void showVideoPreview() {
        logger.debug("loadVideoPreview()");

        this.remoteVideoFrame.removeAllViews();
        View remotePreview = (View) session.startVideoConsumerPreview();
        if (remotePreview != null) {
            ViewParent vp;
            // The remote preview view may still belong to an earlier frame, so it is detached
            // before addView.
            if ((vp = remotePreview.getParent()) != null && vp instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeView(remotePreview);
            }
            remoteVideoFrame.addView(remotePreview);
        }
    }

    /**
     * Runs on the timer's thread every second. It measures the time from the session's start time
     * to now and posts the formatted label to the UI thread, since views may only be changed
     * there.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (session != null && elapsedText != null) {
                synchronized (elapsedText) {
                    final Date duration = new Date(new Date().getTime() - session.getStartTime());

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from setting the label is ignored, so one failed
                            // update only skips that tick.
                            try {
                                elapsedText.setText(timeFormat.format(duration));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Maps the session's current state to a view. Any pending snapshot is cancelled first, and
     * showTryingView may start a fresh one; states not listed, like those listed as ending, lead
     * to showTermView.
     */
    private void refreshView() {
        if (this.session == null)
            return;

        logger.debug("loadView mAVSession.getState=" + this.session.getState());
        if (snapshotTask != null)
            this.snapshotTask.cancel();
        // decide which view to load
        final NgnInviteSession.InviteState inviteState = this.session.getState();
        switch (inviteState) {
            case INCOMING:
            case INPROGRESS:
            case REMOTE_RINGING:
                showTryingView();
                break;

            case EARLY_MEDIA:
            case INCALL:
                showInCallView(false);

                break;
            case TERMINATING:
            case TERMINATED:
                showTermView();
                break;
            default:
                showTermView();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();

        // Saved before the orientation is locked to landscape or portrait per ScreenManager, so
        // onDestroy can put it back.
        this.originalOrientation = getActivity().getRequestedOrientation();
        if (ScreenManager.getInstance().isLandscape()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        logger.debug("onCreateView() orientation=" + this.originalOrientation);

        // Returning null gives the fragment no view, so onViewCreated is not called; the receiver
        // is not registered either, which onDestroy's unregister catch allows for.
        if (getArguments() == null) {
            logger.error("getArguments() is null");
            return null;
        }

        this.sessionId = getArguments().getString("sessionId", "-1");
        // If no session matches the id, the screen closes at once and no receiver is registered.
        this.session = SipManager.findSession(this.sessionId);
        if (this.session == null) {
            logger.error("mAVSession is null. mId=" + this.sessionId);
            ScreenManager.closeScreen(this);
            return null;
        }

        this.isVideoCall = (this.session.getMediaType() == NgnMediaType.AudioVideo) || (this.session.getMediaType() == NgnMediaType.Video);
        this.inflater = inflater;

        logger.debug("onCreateView sessionID=" + sessionId + " state=" + session.getState().toString() + ", mediaType=" + session.getMediaType() + ", IsVideoCall=" + isVideoCall);
        View parentView = inflater.inflate(R.layout.intercom_call, container, false);
        this.mainLayout = (RelativeLayout) parentView.findViewById(R.id.rlCallMain);
        final ImageButton btnEndCall = (ImageButton) parentView.findViewById(R.id.btnEndCall);

        btnEndCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (session != null) {
                    logger.info("call hang up");
                    session.hangUpCall();
                }
            }
        });

        this.callInfoLayout = (LinearLayout) parentView.findViewById(R.id.llCallInfo);
        this.controlsLayout = (LinearLayout) parentView.findViewById(R.id.llControls);

        this.statusText = (TextView) parentView.findViewById(R.id.tvStatus);
        this.elapsedText = (TextView) parentView.findViewById(R.id.tvElapsed);
        this.remoteText = (TextView) parentView.findViewById(R.id.tvRemote);

        // Placeholder texts; showInCallView, showTermView and the timer task replace them later.
        statusText.setText("durum:" + this.session.getState().toString());
        elapsedText.setText("--:--");
        remoteText.setText(this.session.getRemotePartyDisplayName());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT);
        // Registered last, after every view field is set, because the handlers use them as soon as
        // a broadcast arrives.
        getActivity().registerReceiver(inviteReceiver, intentFilter);
        return parentView;
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        try {
            this.timer.cancel();
            if (this.snapshotTask != null) {
                this.snapshotTask.cancel();
            }
            try {
                if (inviteReceiver != null) {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that was
                    // never registered, as when onCreateView returned early; that case is ignored.
                    getActivity().unregisterReceiver(inviteReceiver);
                }
            } catch (IllegalArgumentException e) {
            }
            if (this.snapshotTask != null)
                this.snapshotTask.cancel();
            super.onDestroy();
            // Restores the orientation saved in onCreateView. The outer catch ignores any failure
            // here, for example when the activity is no longer available.
            getActivity().setRequestedOrientation(originalOrientation);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        // Starts the elapsed-time update once per screen, with no initial delay and a 1000 ms period.
        if (!this.timerStarted) {
            this.timerStarted = true;
            this.timer.schedule(this.timerTask, 0, 1000);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.info("onViewCreated()");
        this.refreshView();
    }

}
