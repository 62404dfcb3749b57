// Stand-in for the Doubango engine class NgnUriUtils (no media, in-memory).
package org.doubango.ngn.utils;

import org.doubango.ngn.services.impl.NgnConfigurationService;

public class NgnUriUtils {
    /** "tel:+90 212" -> "+90212"; null when no digits remain. */
    public static String getValidPhoneNumber(String uri) {
        String n = uri == null ? "" : uri.replaceFirst("^tel:", "").replaceAll("[^0-9+]", "");
        return n.isEmpty() ? null : n;
    }

    /** "1001" -> "sip:1001@realm" (realm from the configuration); URIs with a scheme are kept; null for empty input. */
    public static String makeValidSipUri(String uri) {
        if (NgnStringUtils.isNullOrEmpty(uri)) {
            return null;
        }
        if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
            return uri;
        }
        String realm = NgnConfigurationService.INSTANCE.getString(NgnConfigurationEntry.NETWORK_REALM, null);
        return "sip:" + uri + (uri.contains("@") || NgnStringUtils.isNullOrEmpty(realm) ? "" : "@" + realm);
    }

    /** "sip:1001@host" -> "1001"; "" for null. */
    public static String getDisplayName(String uri) {
        if (uri == null) {
            return "";
        }
        int start = uri.indexOf(':') + 1, end = uri.indexOf('@');
        return uri.substring(start, end > start ? end : uri.length());
    }
}
