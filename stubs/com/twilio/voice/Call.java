// Stand-in for the voice-call SDK, which can't be had here. A call that carries no audio: an
// outgoing one rings at once and connects a second later, an accepted invite connects at once,
// disconnect() ends it; mute state and the digits sent are kept and readable. Every listener
// callback runs on the main looper.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    /** How long an outgoing call rings before it connects. */
    static final long RING_MILLIS = 1000;

    public enum State { CONNECTING, RINGING, CONNECTED, DISCONNECTED }

    /**
     * This stub never calls onReconnecting or onReconnected, unlike the SDK, which calls them when
     * the call's media reconnects.
     */
    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final String sid;
    private final String from;
    private final String to;
    private final StringBuilder sentDigits = new StringBuilder();
    private State state = State.CONNECTING;
    private boolean muted;

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    /** Outgoing: rings now, connects after RING_MILLIS. */
    void startOutgoing() {
        handler.post(() -> {
            if (move(State.CONNECTING, State.RINGING)) listener.onRinging(this);
        });
        handler.postDelayed(() -> {
            if (move(State.RINGING, State.CONNECTED)) listener.onConnected(this);
        }, RING_MILLIS);
    }

    /** Accepted invite: connects at once. */
    void startIncoming() {
        handler.post(() -> {
            if (move(State.CONNECTING, State.CONNECTED)) listener.onConnected(this);
        });
    }

    /** Fails before connecting. */
    void fail(CallException error) {
        synchronized (this) {
            state = State.DISCONNECTED;
        }
        handler.post(() -> listener.onConnectFailure(this, error));
    }

    private synchronized boolean move(State from, State to) {
        if (state != from) return false;
        state = to;
        return true;
    }

    public String getSid() { return sid; }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    public synchronized State getState() { return state; }

    public synchronized boolean isMuted() { return muted; }

    public synchronized void mute(boolean mute) {
        muted = mute;
    }

    /**
     * The digits are only recorded here; the SDK sends them as DTMF tones over the call.
     */
    public synchronized void sendDigits(String digits) {
        if (digits != null) sentDigits.append(digits);
    }

    /** All digits sent on this call so far, in order. */
    public synchronized String getSentDigits() {
        return sentDigits.toString();
    }

    public void disconnect() {
        synchronized (this) {
            if (state == State.DISCONNECTED) return;
            state = State.DISCONNECTED;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
