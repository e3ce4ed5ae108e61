package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.navigation.CallHistoryManager;
import org.linphone.navigation.PreferenceStore;
import org.linphone.views.AddressText;

/**
 * Owns the engine core, gives it the account stored in PreferenceStore, and reacts to its events:
 * the registration state goes to SipRegister, an incoming call opens the incoming call screen, and
 * every call that starts goes into the call history.
 */
public class LinphoneManager {
    /**
     * Set by create and cleared by destroy, which LinphoneService calls; a second create replaces
     * the instance without touching the old core.
     */
    private static LinphoneManager instance;
    private final Context context;
    private final Core core;

    private LinphoneManager(Context context) {
        this.context = context;
        core = new Core(context);
        core.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
                // Only RegistrationState.Ok stores "true"; progress, failure and clearing all
                // store "false".
                new PreferenceStore(LinphoneManager.this.context).setSipRegister(state == RegistrationState.Ok ? "true" : "false");
            }

            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                if (state == Call.State.IncomingReceived) {
                    onIncomingCall(call);
                } else if (state == Call.State.OutgoingInit) {
                    onOutgoingCall(call);
                }
            }
        });
        // Registers the stored account as soon as the core exists. A missing or non-numeric
        // "sipport" makes this constructor throw.
        refresh();
    }

    public static void create(Context context) {
        instance = new LinphoneManager(context);
    }

    public static void destroy() {
        instance = null;
    }

    public static LinphoneManager getInstance() {
        return instance;
    }

    public static Core getCore() {
        // Null before create and after destroy.
        return instance == null ? null : instance.core;
    }

    /**
     * Reads the account from PreferenceStore again and registers it.
     */
    public void refresh() {
        PreferenceStore store = new PreferenceStore(context);
        HashMap<String, String> account = store.getAccountInfo();
        HashMap<String, String> sip = store.getSipConfig();
        // Integer.parseInt throws NumberFormatException when "sipport" is missing or not a number.
        core.setAccount(account.get("SubscriberId"), account.get("Password"), sip.get("sipip"),
                Integer.parseInt(sip.get("sipport")), sip.get("siptype"));
    }

    /**
     * Calls the number in the address field, under its displayed name and picture when it has them,
     * and opens the outgoing call screen.
     */
    public void newOutgoingCall(AddressText address) {
        String number = address.getText().toString().trim();
        String name = address.getDisplayedName() != null ? address.getDisplayedName() : number;
        Uri picture = address.getPictureUri();
        // An empty string means no picture; onOutgoingCall stores "nil" in the history instead.
        new PreferenceStore(context).saveCallInfo(name, number, picture != null ? picture.toString() : "");
        core.invite(number);
        Context activity = address.getContext();
        activity.startActivity(new Intent(activity, CallOutgoingActivity.class));
    }

    private void onIncomingCall(Call call) {
        String number = call.getRemoteNumber();
        new PreferenceStore(context).saveCallInfo(number, number, "");
        // Incoming calls carry only a number, so it is both the name and the number, and there is
        // no picture.
        new CallHistoryManager(context).addEntry(number, number, "nil");
        Intent intent = new Intent(context, CallIncomingActivity.class);
        // The context is the application context from LinphoneService, not an activity, so the
        // screen needs its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onOutgoingCall(Call call) {
        // newOutgoingCall stores the name and picture before it invites; a call placed some other
        // way is listed under its number.
        String number = call.getRemoteNumber();
        HashMap<String, String> info = new PreferenceStore(context).getCallInfo();
        String name = number;
        String picture = "nil";
        // Stored info left from a call to another number is ignored, and the entry is listed under
        // its number.
        if (number.equals(info.get("CallNum"))) {
            name = info.get("CallName");
            if (!info.get("CallUrl").isEmpty()) {
                picture = info.get("CallUrl");
            }
        }
        new CallHistoryManager(context).addEntry(number, name, picture);
    }
}
