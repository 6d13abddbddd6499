// Stand-in for the voice-call SDK, which can't be had here. The ICE servers a call may use (kept
// only; the stand-in carries no media).
package com.twilio.voice;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IceOptions {
    private final Set<IceServer> iceServers;

    private IceOptions(Set<IceServer> iceServers) {
        this.iceServers = Collections.unmodifiableSet(new LinkedHashSet<>(iceServers));
    }

    public Set<IceServer> getIceServers() { return iceServers; }

    public static final class Builder {
        private Set<IceServer> iceServers = Collections.emptySet();

        public Builder iceServers(Set<IceServer> iceServers) {
            this.iceServers = iceServers;
            return this;
        }

        public IceOptions build() {
            return new IceOptions(iceServers);
        }
    }
}
