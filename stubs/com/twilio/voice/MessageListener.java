// Stand-in for the voice-call SDK, which can't be had here. What Voice.handleMessage makes of a
// push message: an incoming call invite or the cancellation of one.
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite);
}
