// Stand-in for the voice-call SDK, which can't be had here. The caller hung up before an invite was
// answered: call sid, caller (from) and callee (to).
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

public final class CancelledCallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;

    CancelledCallInvite(String callSid, String from, String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() { return callSid; }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
    }

    public static final Creator<CancelledCallInvite> CREATOR = new Creator<CancelledCallInvite>() {
        @Override
        public CancelledCallInvite createFromParcel(Parcel in) {
            return new CancelledCallInvite(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CancelledCallInvite[] newArray(int size) {
            return new CancelledCallInvite[size];
        }
    };
}
