// Stand-in for the voice-call SDK, which can't be had here. What Voice.connect is given: the access
// token, the ICE options and the custom parameters of the outgoing call (all readable).
package com.twilio.voice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectOptions {
    private final String accessToken;
    private final IceOptions iceOptions;
    private final Map<String, String> params;

    private ConnectOptions(Builder b) {
        this.accessToken = b.accessToken;
        this.iceOptions = b.iceOptions;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(b.params));
    }

    public String getAccessToken() { return accessToken; }

    public IceOptions getIceOptions() { return iceOptions; }

    public Map<String, String> getParams() { return params; }

    public static final class Builder {
        private final String accessToken;
        private IceOptions iceOptions;
        private Map<String, String> params = Collections.emptyMap();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder iceOptions(IceOptions iceOptions) {
            this.iceOptions = iceOptions;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
