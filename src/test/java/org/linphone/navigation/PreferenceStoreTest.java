package org.linphone.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mlimox.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void defaultsUntilSaved() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(app);
        Map<String, String> account = prefs.getAccountInfo();
        assertEquals(app.getString(R.string.loading_credit), account.get("SipBalance"));
        assertEquals("false", account.get("SipRegister"));
        assertEquals(8080, (int) prefs.getSwitchPort().get("switchport"));
        assertEquals("5060", prefs.getSipConfig().get("sipport"));
        assertFalse(prefs.isLoggedIn());
        prefs.saveLogin("919000000001", "secret", "0", "91", "9000000001", "false");
        assertTrue(new PreferenceStore(app).isLoggedIn());
    }
}
