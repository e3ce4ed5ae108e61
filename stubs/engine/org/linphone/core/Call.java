// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, End, Released
    }

    private final Core core;
    private final String remoteNumber;
    State state = State.Idle;

    Call(Core core, String remoteNumber) {
        this.core = core;
        this.remoteNumber = remoteNumber;
    }

    public State getState() {
        return state;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void accept() {
        core.acceptCall(this);
    }

    public void terminate() {
        core.endCall(this, "Call terminated");
    }
}
