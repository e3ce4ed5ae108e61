// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core;

public class ChatRoom {
}
