package org.linphone.settings;

import org.linphone.LinphoneManager;
import org.linphone.core.Config;

/**
 * App settings kept in the engine core's configuration.
 */
public class SettingsManager {
    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        // Created on first use; synchronized so two threads get the same instance.
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    private Config getConfig() {
        // The config is read afresh from the core on every call, so this works only while
        // LinphoneManager has a core.
        return LinphoneManager.getCore().getConfig();
    }

    public boolean isProxyEnforced() {
        // false when it has never been set.
        return getConfig().getBool("app", "proxy_enforced", false);
    }

    public void setProxyEnforced(boolean enforced) {
        getConfig().setBool("app", "proxy_enforced", enforced);
    }

    public void setTunnelIp(String ip) {
        getConfig().setString("tunnel", "host", ip);
    }

    public void setTunnelPort(int port) {
        getConfig().setInt("tunnel", "port", port);
    }
}
