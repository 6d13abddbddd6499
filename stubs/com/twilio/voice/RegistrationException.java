// Stand-in for the voice-call SDK, which can't be had here. Why registering for incoming calls
// failed.
package com.twilio.voice;

public class RegistrationException extends Exception {
    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
