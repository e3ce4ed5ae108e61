// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.linphone.core.tools.Log;

/**
 * Plays the engine from its inputs alone, with no network: an account with a user and password
 * registers, invite and receiveCall add calls, and every change is told to the listeners at once,
 * on the calling thread.
 */
public class Core {
    public enum LogCollectionUploadState {
        InProgress, Delivered, NotDelivered
    }

    private final Context context;
    private final ArrayList<CoreListenerStub> listeners = new ArrayList<>();
    private final ArrayList<Call> calls = new ArrayList<>();
    private final Config config = new Config();
    private ProxyConfig proxyConfig;
    private String user, password, address;

    public Core(Context context) {
        this.context = context;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Sets the SIP account and registers it.
     */
    public void setAccount(String user, String password, String server, int port, String transport) {
        this.user = user;
        this.password = password;
        address = user + "@" + server + ":" + port + " transport " + transport;
        if (proxyConfig == null) {
            proxyConfig = new ProxyConfig();
        }
        refreshRegisters();
    }

    /**
     * Registers the account again: Progress, then Ok when it has a user and password, else Failed.
     * Does nothing before an account is set.
     */
    public void refreshRegisters() {
        if (proxyConfig == null) {
            return;
        }
        setRegistrationState(RegistrationState.Progress, "Registering " + address);
        if (!user.isEmpty() && !password.isEmpty()) {
            setRegistrationState(RegistrationState.Ok, "Registered " + address);
        } else {
            setRegistrationState(RegistrationState.Failed, "No user or password for " + address);
        }
    }

    public ProxyConfig getDefaultProxyConfig() {
        return proxyConfig;
    }

    public Call invite(String number) {
        Call call = new Call(this, number);
        calls.add(call);
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /**
     * Stand-in only: delivers an incoming call from the given number, as the network would.
     */
    public Call receiveCall(String fromNumber) {
        Call call = new Call(this, fromNumber);
        calls.add(call);
        setCallState(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /**
     * The most recent call that is not still ringing in, or null.
     */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).getState() != Call.State.IncomingReceived) {
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * Hands the call over to the number, which ends it here.
     */
    public void transferCall(Call call, String number) {
        endCall(call, "Call transferred to " + number);
    }

    /**
     * Writes the collected log lines to a file in the app's files folder; the file's URI is the
     * info of the Delivered state.
     */
    public void uploadLogCollection() {
        setLogUploadState(LogCollectionUploadState.InProgress, "");
        File file = new File(context.getFilesDir(), "log_collection.txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : Log.getCollectedLines()) {
                writer.write(line + "\n");
            }
        } catch (IOException e) {
            setLogUploadState(LogCollectionUploadState.NotDelivered, e.getMessage());
            return;
        }
        setLogUploadState(LogCollectionUploadState.Delivered, Uri.fromFile(file).toString());
    }

    void acceptCall(Call call) {
        setCallState(call, Call.State.Connected, "Connected");
        setCallState(call, Call.State.StreamsRunning, "Streams running");
    }

    void endCall(Call call, String message) {
        if (!calls.remove(call)) {
            return;
        }
        setCallState(call, Call.State.End, message);
        setCallState(call, Call.State.Released, "Call released");
    }

    private void setCallState(Call call, Call.State state, String message) {
        call.state = state;
        for (CoreListenerStub listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    private void setRegistrationState(RegistrationState state, String message) {
        proxyConfig.state = state;
        for (CoreListenerStub listener : new ArrayList<>(listeners)) {
            listener.onRegistrationStateChanged(this, proxyConfig, state, message);
        }
    }

    private void setLogUploadState(LogCollectionUploadState state, String info) {
        for (CoreListenerStub listener : new ArrayList<>(listeners)) {
            listener.onLogCollectionUploadStateChanged(this, state, info);
        }
    }
}
