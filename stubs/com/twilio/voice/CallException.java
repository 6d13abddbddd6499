// Stand-in for the voice-call SDK, which can't be had here. Why a call failed or ended.
package com.twilio.voice;

public class CallException extends Exception {
    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
