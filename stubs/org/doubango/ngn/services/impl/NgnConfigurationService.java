// Stand-in for the Doubango engine class NgnConfigurationService (no media, in-memory): values kept in a map.
package org.doubango.ngn.services.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.doubango.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {
    /** One configuration per process (also read by NgnUriUtils). */
    public static final NgnConfigurationService INSTANCE = new NgnConfigurationService();
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object v = values.get(key);
        return v == null ? defaultValue : v.toString();
    }

    public boolean commit() {
        return true;
    }
}
