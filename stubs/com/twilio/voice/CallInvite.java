// Stand-in for the voice-call SDK, which can't be had here. An incoming call announced by a push
// message: call sid, caller (from), callee (to) and the custom parameters the push carried.
// accept() gives a call that connects at once; reject() turns the invite down.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;
    private final Map<String, String> customParameters;
    private boolean answered;

    CallInvite(String callSid, String from, String to, Map<String, String> customParameters) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.customParameters = Collections.unmodifiableMap(new LinkedHashMap<>(customParameters));
    }

    public String getCallSid() { return callSid; }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    public Map<String, String> getCustomParameters() { return customParameters; }

    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(callSid, from, to, listener);
        synchronized (this) {
            if (answered) {
                call.fail(new CallException(31603, "The invite was already answered"));
                return call;
            }
            answered = true;
        }
        call.startIncoming();
        return call;
    }

    /**
     * In this stub, reject only sets the answered flag, so a later accept() fails at once and
     * nothing reaches the caller; the SDK's reject also tells the caller's side that the call was
     * declined.
     */
    public synchronized void reject(Context context) {
        answered = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(customParameters.size());
        for (Map.Entry<String, String> e : customParameters.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            String callSid = in.readString();
            String from = in.readString();
            String to = in.readString();
            int n = in.readInt();
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) params.put(in.readString(), in.readString());
            return new CallInvite(callSid, from, to, params);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
