// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

public class ProxyConfig {
    RegistrationState state = RegistrationState.None;

    /**
     * Returns the field, None unless set in this package, while the real SDK reports the live
     * registration state.
     */
    public RegistrationState getState() {
        return state;
    }
}
