// Stand-in for the Doubango engine interface INgnConfigurationService (no media, in-memory).
package org.doubango.ngn.services;

public interface INgnConfigurationService {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    String getString(String key, String defaultValue);

    boolean commit();
}
