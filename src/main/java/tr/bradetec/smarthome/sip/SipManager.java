/*
 * Wraps the shared SipEngine behind a single lazily created manager for SIP registration, call URI
 * resolution and tones. The constructor records whether the device is supported, and most methods
 * return early when it is not. start fills sipService, configService and soundService. On a
 * supported device setAutostartVideo, registerAccount and resolveUri use these services without
 * null checks, so start must run first; the other service methods check for null and do nothing
 * before start.
 */
package tr.bradetec.smarthome.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSoundService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;
import org.doubango.tinyWRAP.tdav_codec_id_t;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;

public class SipManager {
    private static final PrefixedLogger LOG = new PrefixedLogger("SipManager");

    private SipEngine engine;
    private INgnSipService sipService;
    private INgnConfigurationService configService;
    private INgnSoundService soundService;
    private ToneGenerator dtmfTone = null;

    private static SipManager instance = null;
    private boolean unsupported = false;

    private SipManager() {
        unsupported = !NgnEngine.isSupported();
    }

    /**
     * Parses the id as a long, using -1 when it cannot be parsed, and looks up the audio/video
     * session with that number.
     */
    public static NgnAVSession findSession(String id) {
        return NgnAVSession.getSession(NgnStringUtils.parseLong(id, -1));
    }

    public static SipManager getInstance() {
        if (instance == null) {
            instance = new SipManager();
        }
        return instance;
    }

    /**
     * Digits 0 to 9 match Android's DTMF tone constants, so the digit is passed straight as the
     * tone type and played for 100 ms; other values are ignored. The generator is made once at
     * half volume on the music stream and reused.
     */
    public void playDtmf(int digit) {
        if (digit < 0 || digit > 9) {
            return;
        }
        try {
            if (dtmfTone == null) {
                dtmfTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            }
            dtmfTone.startTone(digit, 100);
        } catch (Exception e) {
            LOG.logException("error on playing dtmf tone!", e);
        }
    }

    /**
     * Ignored on unsupported devices; otherwise needs start to have set configService.
     */
    public void setAutostartVideo(boolean isEnabled) {
        if (!unsupported) {
            configService.putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART_VIDEO, isEnabled);
        }
    }

    /**
     * Returns true only when an existing registration was found. False means unsupported, the
     * INTERCOM entry disabled, a missing realm, a private id that is empty or "000", or that a new
     * registration was just started.
     */
    public boolean registerAccount(Context context) {
        if (unsupported) {
            return false;
        }

        boolean isEntryOpen = SmartHomeUtils.isEntryEnabled(context, "INTERCOM");
        if (!isEntryOpen ||
                AppSettings.getSipPrivateId(context) == null || AppSettings.getSipPrivateId(context).isEmpty() ||
                AppSettings.getSipPrivateId(context).equals("000") ||
                AppSettings.getSipRealm(context) == null || AppSettings.getSipRealm(context).isEmpty()) {
            return false;
        }
        boolean isAlreadyRegistered = false;
        // set media constraints
        int media = tdav_codec_id_t.tdav_codec_id_pcma.swigValue() |
                tdav_codec_id_t.tdav_codec_id_pcmu.swigValue() |
                tdav_codec_id_t.tdav_codec_id_vp8.swigValue() |
                tdav_codec_id_t.tdav_codec_id_h263p.swigValue() |
                tdav_codec_id_t.tdav_codec_id_h264_mp.swigValue() |
                tdav_codec_id_t.tdav_codec_id_h263pp.swigValue() |
                tdav_codec_id_t.tdav_codec_id_h263.swigValue();
        // The codec ids are combined with bitwise OR into one mask stored under MEDIA_CODECS.
        configService.putInt(NgnConfigurationEntry.MEDIA_CODECS, media);

        configService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, AppSettings.getSipPassword(context));
        configService.putString(NgnConfigurationEntry.NETWORK_REALM, AppSettings.getSipRealm(context));
        // The proxy host comes from getSipRealmCurrent, which is kept apart from the realm set on
        // the line above.
        configService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, AppSettings.getSipRealmCurrent(context));
        configService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, AppSettings.getSipPort(context));
        configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, AppSettings.isLegacyMode(context));
        configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_SIGCOMP, false);
        // use wifi
        configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
        // use 3G
        configService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
        // autostart video
        configService.putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART_VIDEO, AppSettings.isSipAutoSendVideo(context));

        // registration
        if (sipService.getRegistrationState() == ConnectionState.CONNECTING
                || sipService.getRegistrationState() == ConnectionState.TERMINATING) {
            // A registration still connecting or terminating is stopped before isRegistered is
            // checked.
            sipService.stopStack();
        }
        if (sipService.isRegistered()) {
            isAlreadyRegistered = true;
        } else {
            // set credentials
            configService.putString(NgnConfigurationEntry.IDENTITY_IMPU, AppSettings.getSipUri(context));
            configService.putString(NgnConfigurationEntry.IDENTITY_IMPI, AppSettings.getSipPrivateId(context));
            // commit runs only in this branch, after the identity values and every setting above
            // have been put.
            configService.commit();
            sipService.register(context);
        }
        return isAlreadyRegistered;
    }

    /**
     * Unsupported devices always get "000" back. A tel: URI becomes a SIP URI through an ENUM
     * lookup in the configured domain, defaulting to e164.org; if there is no stack, no valid
     * number or no lookup result, the URI is returned unchanged, as are all other URIs.
     */
    public String resolveUri(String uri) {
        if (unsupported) {
            uri = "000";
        } else if (uri.startsWith("tel:")) {
            NgnSipStack sipStack = sipService.getSipStack();
            if (sipStack != null) {
                // ENUM lookup of the phone number
                String e164Uri = NgnUriUtils.getValidPhoneNumber(uri);
                if (e164Uri != null) {
                    String resolvedUri = sipStack.dnsENUM("E2U+SIP", e164Uri, configService.getString(
                            NgnConfigurationEntry.GENERAL_ENUM_DOMAIN,
                            "e164.org"));
                    if (resolvedUri != null) {
                        uri = resolvedUri;
                    }
                }
            }
        }
        return uri;
    }

    public boolean isSupported() {
        return !unsupported;
    }

    /**
     * Fetches the engine once, starts it only if it is not already running, and re-reads the three
     * services on every call.
     */
    public boolean start() {
        if (unsupported) {
            LOG.debug("SIP is not supported.");
            return false;
        } else {
            if (engine == null) {
                engine = SipEngine.getInstance();
            }
            boolean isStarted = engine.isStarted();
            if (!isStarted) {
                engine.start();
            }
            sipService = engine.getSipService();
            configService = engine.getConfigurationService();
            soundService = engine.getSoundService();
            return true;
        }
    }

    /**
     * The service references are kept after stop.
     */
    public void stop() {
        if (!unsupported) {
            if (engine == null) {
                engine = SipEngine.getInstance();
            }
            engine.stop();
        }
    }

    /**
     * False before start has set sipService.
     */
    public boolean isRegistered() {
        return sipService != null ? sipService.isRegistered() : false;
    }

    public NgnSipStack getSipStack() {
        return sipService != null ? sipService.getSipStack() : null;
    }

    /**
     * Applies the same stop of a connecting or terminating registration as registerAccount before
     * unregistering; does nothing before start.
     */
    public void unregister() {
        if (sipService != null) {
            if (sipService.getRegistrationState() == ConnectionState.CONNECTING
                    || sipService.getRegistrationState() == ConnectionState.TERMINATING) {
                sipService.stopStack();
            }
            sipService.unRegister();
        }
    }

    /**
     * This and the three tone methods below do nothing until start has set soundService.
     */
    public void startRingTone() {
        if (soundService != null) {
            soundService.startRingTone();
        }
    }

    public void stopRingTone() {
        if (soundService != null) {
            soundService.stopRingTone();
        }
    }

    public void startRingBackTone() {
        if (soundService != null) {
            soundService.startRingBackTone();
        }
    }

    public void stopRingBackTone() {
        if (soundService != null) {
            soundService.stopRingBackTone();
        }
    }
}
