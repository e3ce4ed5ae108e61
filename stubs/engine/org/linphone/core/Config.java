// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

import java.util.HashMap;

/**
 * Key-value settings, addressed by section and key as in a config file; kept in memory.
 */
public class Config {
    private final HashMap<String, String> values = new HashMap<>();

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = values.get(section + "/" + key);
        return value == null ? defaultValue : value.equals("1");
    }

    public void setBool(String section, String key, boolean value) {
        values.put(section + "/" + key, value ? "1" : "0");
    }

    public void setString(String section, String key, String value) {
        values.put(section + "/" + key, value);
    }

    public void setInt(String section, String key, int value) {
        values.put(section + "/" + key, String.valueOf(value));
    }
}
