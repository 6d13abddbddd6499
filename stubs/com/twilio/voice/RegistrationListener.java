// Stand-in for the voice-call SDK, which can't be had here. Answer to Voice.register.
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException error, String accessToken, String fcmToken);
}
