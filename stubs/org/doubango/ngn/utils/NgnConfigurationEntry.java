// Stand-in for the Doubango engine class NgnConfigurationEntry (no media, in-memory): configuration keys.
package org.doubango.ngn.utils;

public class NgnConfigurationEntry {
    public static final String GENERAL_AUTOSTART_VIDEO = "GENERAL_AUTOSTART_VIDEO";
    public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN";
    public static final String MEDIA_CODECS = "MEDIA_CODECS";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS";
    public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP";
    public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
}
