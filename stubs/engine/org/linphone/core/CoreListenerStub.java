// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

public class CoreListenerStub {
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onChatRoomRead(Core core, ChatRoom room) {
    }

    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
    }

    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
    }

    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }
}
