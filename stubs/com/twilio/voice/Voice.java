// Stand-in for the voice-call SDK, which can't be had here. Registration for incoming calls always
// succeeds (for a non-empty access token); connect() makes a call that rings, then connects (see
// Call); handleMessage() turns a call push ("twi_message_type" = "twilio.voice.call" or
// "twilio.voice.cancel", with "twi_call_sid", "twi_from", "twi_to" and custom parameters in the
// other, non-"twi_" entries) into a CallInvite or CancelledCallInvite.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Voice {
    private static final String CALL_SID = "twi_call_sid";
    private static final String MESSAGE_TYPE = "twi_message_type";
    private static final String FROM = "twi_from";
    private static final String TO = "twi_to";
    private static final String TYPE_CALL = "twilio.voice.call";
    private static final String TYPE_CANCEL = "twilio.voice.cancel";

    private static final SecureRandom random = new SecureRandom();

    public enum RegistrationChannel { FCM }

    private Voice() {
    }

    public static void register(String accessToken, RegistrationChannel channel,
                                String registrationToken, RegistrationListener listener) {
        // Only emptiness is checked here; the SDK has the server check the access token and
        // reports an invalid or expired one through onError.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken.isEmpty()) {
                listener.onError(new RegistrationException(20101, "Invalid access token"),
                        accessToken, registrationToken);
            } else if (registrationToken == null || registrationToken.isEmpty()) {
                listener.onError(new RegistrationException(31301, "Invalid push token"),
                        accessToken, registrationToken);
            } else {
                listener.onRegistered(accessToken, registrationToken);
            }
        });
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Map<String, String> params = options.getParams();
        Call call = new Call(newCallSid(), params.get("From"), params.get("PhoneNumber"), listener);
        String token = options.getAccessToken();
        if (token == null || token.isEmpty()) {
            call.fail(new CallException(20101, "Invalid access token"));
        } else {
            call.startOutgoing();
        }
        return call;
    }

    /**
     * Returns false for a map that is no call push; otherwise tells the listener (on this thread)
     * and returns true.
     */
    public static boolean handleMessage(Map<String, String> data, MessageListener listener) {
        if (data == null || data.get(CALL_SID) == null) return false;
        String callSid = data.get(CALL_SID);
        String type = data.get(MESSAGE_TYPE);
        if (TYPE_CALL.equals(type)) {
            Map<String, String> custom = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (!e.getKey().startsWith("twi_")) custom.put(e.getKey(), e.getValue());
            }
            listener.onCallInvite(new CallInvite(callSid, data.get(FROM), data.get(TO), custom));
            return true;
        }
        if (TYPE_CANCEL.equals(type)) {
            listener.onCancelledCallInvite(
                    new CancelledCallInvite(callSid, data.get(FROM), data.get(TO)));
            return true;
        }
        return false;
    }

    private static String newCallSid() {
        StringBuilder sb = new StringBuilder("CA");
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }
}
