/*
 * Dial-pad screen that lets the user type a number and place audio or video SIP calls, call
 * configured security and reception numbers, open a door, and see registration status. The
 * constructor starts the shared SipManager, and onCreateView then builds the keypad. When SIP is
 * unsupported or a call is already active, onCreateView shows no keypad. Every keypad button
 * shares one click listener that decodes the key code stored in the view's tag. Outgoing calls go
 * through makeCall, which creates a session and opens the call screen. A broadcast receiver,
 * registered in onResume and unregistered in onPause, refreshes the status label when registration
 * events arrive.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.tasks.OpenDoorTask;
import tr.bradetec.smarthome.sip.SipManager;

public class IntercomFragment extends BaseFragment {

    private static final PrefixedLogger LOG = new PrefixedLogger("IntercomFragment");

    private View rootView;
    private EditText numberField;
    private ImageButton openDoorButton;
    private NgnAVSession avSession = null;
    private Context context;

    private TextView statusView, sipIdView;
    private SipManager sipManager;

    /**
     * Each construction fetches the SipManager singleton and calls start() on it, so the manager
     * is running before any view or call code uses it.
     */
    public IntercomFragment() {
        LOG.debug("IntercomFragment() interkom");
        this.sipManager = SipManager.getInstance();
        this.sipManager.start();
    }

    /**
     * Carries the same screen_id value that createArguments builds, so either path tags the
     * fragment as MENU_INTERCOM.
     */
    public static IntercomFragment newInstance() {
        IntercomFragment fragment = new IntercomFragment();
        Bundle args = new Bundle();
        args.putString("screen_id", "MENU_INTERCOM");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Key codes come from the view tags set in bindKey and bindDialKey: 0–9 are digits, 10 is
     * star, 11 is sharp, 13 is an audio call, 14 is a video call and 15 is delete. Each branch
     * returns early, so only digits reach appendDigit.
     */
    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored as an Integer, so it is turned into a string and parsed back into
            // an int.
            int keyCode = Integer.parseInt(v.getTag().toString());

            // The DTMF tone plays for every key, including delete, the call keys, star and sharp,
            // before the key is handled.
            sipManager.playDtmf(keyCode);

            String number = numberField.getText().toString();

            if (keyCode == 15) {   // delete

                // Deletion works at the cursor, not at the end. For example, "1234" with the
                // cursor at 3 becomes "124" with the cursor moved to 2.
                int cursorPosition = numberField.getSelectionStart();

                // With the cursor at 0 there is nothing to its left, so the text is left
                // unchanged.
                if (cursorPosition > 0) {
                    StringBuffer sb = new StringBuffer(number);
                    sb.delete(cursorPosition - 1, cursorPosition);
                    numberField.setText(sb.toString());
                    numberField.setSelection(cursorPosition - 1);
                }

                return;
            }

            if (keyCode == 13) { // audio call
                // A call is attempted only when SIP is registered and the typed number is
                // non-empty, and the field is cleared right after makeCall is invoked.
                if (sipManager.isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
                    LOG.debug("making Audio call");
                    makeCall(number, NgnMediaType.Audio);
                    numberField.setText(NgnStringUtils.emptyValue());
                } else {
                    LOG.debug("cannot make Audio call because sip is not registered or dial number is empty");
                }
                return;
            }

            if (keyCode == 14) { // video call
                if (sipManager.isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
                    LOG.debug("making AudioVideo call");
                    makeCall(number, NgnMediaType.AudioVideo);
                    numberField.setText(NgnStringUtils.emptyValue());
                } else {
                    LOG.debug("cannot make AudioVideo call because sip is not registered or dial number is empty");
                }
                return;
            }

            // Star and sharp still produce their DTMF tone above but never enter the dialed
            // number.
            if (keyCode == 10) {
                // star is not added to the number
                return;
            } else if (keyCode == 11) {
                // sharp is not added to the number
                return;
            }

            // Key codes here are 0–9, so keyChar is always one character. appendDigit relies on
            // that when it advances the cursor by exactly one.
            String keyChar = "" + keyCode;
            appendDigit(keyChar);

        }
    };

    /**
     * Only the tag and the shared listener are applied. The key code in the tag is what
     * keypadListener uses to decide the action.
     */
    private void bindKey(int id, int keyCode, int imageId) {
        View keyView = rootView.findViewById(id);
        keyView.setTag(keyCode);

        keyView.setOnClickListener(keypadListener);

    }

    /**
     * Wires a digit, star or sharp button the same way as bindKey: the code goes into the tag and
     * the shared keypadListener is attached.
     */
    private void bindDialKey(int id, int keyCode, String btnText) {
        View keyView = rootView.findViewById(id);
        keyView.setTag(keyCode);

        keyView.setOnClickListener(keypadListener);
    }

    /**
     * Inserts at the current cursor rather than appending. For example, with "12" and the cursor
     * at 1, pressing 5 gives "152" with the cursor at 2.
     */
    private  void appendDigit(String keyChar) {
        int cursorPosition = numberField.getSelectionStart();

        StringBuffer sb = new StringBuffer(numberField.getText()
                .toString());

        sb.insert(cursorPosition, keyChar);

        numberField.setText(sb.toString());
        numberField.setSelection(cursorPosition + 1);
    }

    /**
     * Creates the arguments bundle for the intercom screen.
     * @return A bundle holding the screen id.
     */
    public static Bundle createArguments() {
        Bundle args = new Bundle();
        args.putString("screen_id", "MENU_INTERCOM");
        return args;
    }

    /**
     * When not registered, this shows the "registering" text and starts registration with the
     * stored context. It therefore needs context and statusView to be set first, as onCreateView
     * does before calling it.
     */
    private void updateRegistrationStatus() {
        if (this.sipManager.isRegistered()) {
            statusView.setText(R.string.msgSipRegistered);
            statusView.setTextColor(getResources().getColor(R.color.success));
        } else {
            statusView.setText(R.string.msgSipRegistering);
            statusView.setTextColor(getResources().getColor(R.color.black));
            sipManager.registerAccount(context);
        }
    }

    /**
     * Returns false when the URI cannot be normalized or no session can be created, and otherwise
     * returns the session's makeCall result. The call screen is opened with the session id before
     * dialing, so that screen can find the session.
     */
    public boolean makeCall(final String remoteUri, final NgnMediaType mediaType){
        boolean ret = false;
        // Turns a bare number or address into a SIP URI. A null result stops the call before any
        // session exists.
        final String validUri = NgnUriUtils.makeValidSipUri(remoteUri);
        if(validUri == null){
            LOG.error("failed to normalize sip uri");
        }
        else {
            // SipManager completes the normalized URI, and this resolved form is both the remote
            // party and the dialed target.
            final String completeUri = this.sipManager.resolveUri(validUri);

            LOG.info("calling " + completeUri);

            // The new session is also kept in avSession, so the field always refers to the most
            // recent outgoing session.
            if ((this.avSession = NgnAVSession.createOutgoingSession(this.sipManager.getSipStack(), mediaType)) == null) {
                LOG.error("failed to create call. mAVSession is null");
            } else {
                avSession.setRemotePartyUri(completeUri);

                Bundle bundle = new Bundle();
                bundle.putString("sessionId", "" + avSession.getId());
                ScreenManager.getInstance().showFragmentOrActivity(context, "SCREEN_INTERCOM_VIDEO_CALL", bundle);

                // The reference is raised and the activity is attached before dialing, after the
                // call screen has been requested.
                avSession.incRef();
                avSession.setContext(getActivity());

                // Any other active call the library reports, excluding this session's id, is hung
                // up so that only the new call proceeds.
                NgnAVSession audioCall = NgnAVSession.getFirstActiveCallAndNot(avSession.getId());
                if (audioCall != null) {
                    LOG.info("there is another active call with sessionID=" + audioCall.getId());
                    audioCall.hangUpCall();
                }

                ret = avSession.makeCall(completeUri);

                LOG.info("after makecall sessionID=" + avSession.getId() + "state=" + avSession.getState().toString());
            }
        }

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView() interkom");

        // Without a parent container no view is built, and the fragment shows nothing.
        if (container == null) {
            return null;
        }

        // The activity is kept as context for the dialogs, makeCall, registration and the door
        // task used later.
        this.context = getActivity();

        // On devices where SIP is unsupported, only a warning is shown. Pressing OK closes this
        // screen, and the method falls through to return null.
        if (!SipManager.getInstance().isSupported()) {
            new AlertDialog.Builder(this.context).setTitle(R.string.warning)
                    .setMessage(R.string.msgSIPNotSupported)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cancel
                            dialog.cancel();
                            ScreenManager.closeScreen(IntercomFragment.this);
                        }
                    })
                    .show();
        } else {
            // If a call is already in progress, the call screen is shown for that session instead
            // of the keypad, and no view is returned.
            NgnAVSession currentCall = NgnAVSession.getFirstActiveCallAndNot(-1L);
            if (currentCall != null) {
                Bundle bundle = new Bundle();
                bundle.putString("sessionId", "" + currentCall.getId());
                ScreenManager.getInstance().showFragmentOrActivity(context, "SCREEN_INTERCOM_VIDEO_CALL", bundle);
            } else {
                rootView = inflater.inflate(R.layout._interkom, container, false);

                numberField = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
                statusView = (TextView) rootView.findViewById(R.id.tvStatus);
                sipIdView = (TextView) rootView.findViewById(R.id.tvSipID);
                openDoorButton = (ImageButton) rootView.findViewById(R.id.btnOpenDoor);
                Button callSecurityButton = (Button) rootView.findViewById(R.id.btnCallSecurity);
                Button callReceptionButton = (Button) rootView.findViewById(R.id.btnCallReception);
                // The call buttons are checked for null before use, so a layout without them still
                // works.
                if (callSecurityButton != null) {
                    final String securityNumber = AppSettings.getIntercomSipId(this.context);
                    // With no configured security SIP id, the button is hidden rather than left to
                    // place an empty call.
                    if (securityNumber == null || securityNumber.isEmpty()) {
                        callSecurityButton.setVisibility(View.GONE);
                    } else {
                        callSecurityButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap only opens a confirmation dialog, and only while
                                // registered. The call itself starts in the OK handler.
                                if (IntercomFragment.this.sipManager.isRegistered()) {
                                    new AlertDialog.Builder(IntercomFragment.this.context)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.msgCallingSecurity)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                LOG.debug("making Audio call to security");
                                                // The configured id is passed as-is, and makeCall
                                                // normalizes and resolves it like a typed number.
                                                makeCall(securityNumber, NgnMediaType.Audio);
                                                numberField.setText(NgnStringUtils.emptyValue());
                                            }
                                        })
                                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .show();
                                } else {
                                    LOG.debug("cannot make Audio call to security because sip is not registered.");
                                }
                            }
                        });
                    }
                }
                if (callReceptionButton != null) {
                    final String receptionNumber = AppSettings.getReceptionSipId(this.context);
                    // Same rule as for security: the button is hidden when no reception SIP id is
                    // configured, and otherwise a tap asks for confirmation before calling.
                    if (receptionNumber == null || receptionNumber.isEmpty()) {
                        callReceptionButton.setVisibility(View.GONE);
                    } else {
                        callReceptionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (IntercomFragment.this.sipManager.isRegistered()) {
                                    new AlertDialog.Builder(IntercomFragment.this.context)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.msgCallingReception)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                LOG.debug("making Audio call to reception");
                                                makeCall(receptionNumber, NgnMediaType.Audio);
                                                numberField.setText(NgnStringUtils.emptyValue());
                                            }
                                        })
                                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        })
                                        .show();
                                } else {
                                    LOG.debug("cannot make Audio call to reception because sip is not registered.");
                                }
                            }
                        });
                    }
                }

                // The tags 0–11 given here are the codes keypadListener decodes. Changing one
                // changes what that button does.
                bindDialKey(R.id.screen_tab_dialer_button_0, 0, "0");
                bindDialKey(R.id.screen_tab_dialer_button_1, 1, "1");
                bindDialKey(R.id.screen_tab_dialer_button_2, 2, "2");
                bindDialKey(R.id.screen_tab_dialer_button_3, 3, "3");
                bindDialKey(R.id.screen_tab_dialer_button_4, 4, "4");
                bindDialKey(R.id.screen_tab_dialer_button_5, 5, "5");
                bindDialKey(R.id.screen_tab_dialer_button_6, 6, "6");
                bindDialKey(R.id.screen_tab_dialer_button_7, 7, "7");
                bindDialKey(R.id.screen_tab_dialer_button_8, 8, "8");
                bindDialKey(R.id.screen_tab_dialer_button_9, 9, "9");
                bindDialKey(R.id.screen_tab_dialer_button_star, 10, "*");
                bindDialKey(R.id.screen_tab_dialer_button_sharp, 11, "#");

                // Codes 13–15 select the audio-call, video-call and delete branches in
                // keypadListener. The image id argument is not applied to the view.
                bindKey(R.id.screen_tab_dialer_button_video, 14, R.drawable.visio_call_48);
                bindKey(R.id.screen_tab_dialer_button_audio, 13, R.drawable.voice_call_48);
                bindKey(R.id.screen_tab_dialer_button_del, 15, R.drawable.ic_input_delete_48);

                //switch off soft keyboard
                numberField.setInputType(InputType.TYPE_NULL);
                // Input type TYPE_NULL together with non-focusable state keeps the soft keyboard
                // away, so digits enter only through the on-screen keypad.
                numberField.setFocusable(false);

                numberField.setFocusableInTouchMode(false);

                numberField.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable arg0) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // The field becomes focusable only while it holds text. Clearing it after
                        // a call or by deletes makes it unfocusable again.
                        boolean state = numberField.getText().toString().length() > 0;

                        // set focusable in touch mode
                        numberField.setFocusableInTouchMode(state);
                        numberField.setFocusable(state);
                    }
                });

                statusView.setText("");
                // Shows the locally configured private SIP id next to the status label.
                sipIdView.setText("SIP ID " + AppSettings.getSipPrivateId(this.context));

                openDoorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new OpenDoorTask is created and executed on every tap, with no guard
                        // against repeated taps.
                        new OpenDoorTask(IntercomFragment.this.context).execute();
                    }
                });

                // Runs last, after statusView and context are set, so the label shows the current
                // state and registration is started if needed.
                updateRegistrationStatus();

                setPageTitle(rootView);
                return rootView;
            }
        }

        // Reached after the unsupported-SIP dialog or the redirect to an existing call, and in
        // both cases no keypad view is returned.
        return null;
    }

    @Override
    public void onDestroy() {
        LOG.debug("onDestroy() interkom");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        LOG.debug("onPause() interkom");
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is only
        // listening while the fragment is resumed.
        if (this.registrationReceiver != null) {
            getActivity().unregisterReceiver(this.registrationReceiver);
        }
    }

    @Override
    public void onResume() {
        LOG.debug("onResume() interkom");
        super.onResume();
        // Registers the receiver for registration events only. Every onResume registers again,
        // which is matched by the unregister in onPause.
        if (this.registrationReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
            getActivity().registerReceiver(this.registrationReceiver, intentFilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.debug("onSaveInstanceState() interkom");
        super.onSaveInstanceState(outState);
    }


    /**
     * Runs on each registration broadcast and writes to statusView. The label is only updated once
     * onCreateView has built the keypad view.
     */
    BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Registration Event
            if(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)){
                // The event details travel as a parcelable extra. A broadcast without them is
                // ignored and leaves the label unchanged.
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if(args == null){
                    return;
                }

                // The colour is reset to white before the event type is examined, so any case that
                // sets only the text shows it in white.
                statusView.setTextColor(getResources().getColor(R.color.white));
                final NgnRegistrationEventTypes eventType = args.getEventType();
                switch(eventType) {
                    case REGISTRATION_OK:
                        statusView.setText(R.string.msgSipRegistered);
                        statusView.setTextColor(getResources().getColor(R.color.success));
                    case REGISTRATION_NOK:
                        statusView.setText(R.string.msgSipNotRegistered);
                        statusView.setTextColor(getResources().getColor(R.color.error));
                    case REGISTRATION_INPROGRESS:
                        statusView.setText(R.string.msgSipRegistering);
                    case UNREGISTRATION_INPROGRESS:
                        statusView.setText(R.string.msgSipDisconnecting);
                    case UNREGISTRATION_OK:
                        statusView.setText(R.string.msgSipDisconnected);
                        statusView.setTextColor(getResources().getColor(R.color.warning));
                    case UNREGISTRATION_NOK:
                        statusView.setText(R.string.msgSipNotDisconnected);
                        statusView.setTextColor(getResources().getColor(R.color.warning));
                        break;
                    default:
                        break;
                }

                // Whatever the event type, the label's final text and colour are decided by the
                // manager's own registration state: green "registered" or red "not registered".
                if (sipManager.isRegistered()) {
                    statusView.setText(R.string.msgSipRegistered);
                    statusView.setTextColor(getResources().getColor(R.color.success));
                } else {
                    statusView.setText(R.string.msgSipNotRegistered);
                    statusView.setTextColor(getResources().getColor(R.color.error));
                }
            }
        }
    };

}
