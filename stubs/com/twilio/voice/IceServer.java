// Stand-in for the voice-call SDK, which can't be had here. A STUN/TURN server for a call's media
// (kept only; the stand-in carries no media).
package com.twilio.voice;

public final class IceServer {
    private final String serverUrl;
    private final String username;
    private final String password;

    public IceServer(String serverUrl) {
        this(serverUrl, null, null);
    }

    public IceServer(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public String getServerUrl() { return serverUrl; }

    public String getUsername() { return username; }

    public String getPassword() { return password; }
}
