// Stand-in for the Doubango engine class NgnSipStack (no media, in-memory).
package org.doubango.ngn.sip;

public class NgnSipStack {
    /** No ENUM lookups: always null, so the caller keeps its URI. */
    public String dnsENUM(String service, String e164num, String domain) {
        return null;
    }
}
