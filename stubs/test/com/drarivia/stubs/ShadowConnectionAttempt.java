// Stand-in for the VPN core's connection attempt (see ShadowMobile): connect() brings the core's
// connection up at once, and fails once cancel() was called.
package com.drarivia.stubs;

import com.drarivia.mobile.ConnectionAttempt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConnectionAttempt.class)
public class ShadowConnectionAttempt {
    private volatile boolean cancelled;

    @Implementation
    protected void connect() throws Exception {
        if (cancelled) throw new Exception("connection attempt cancelled");
        ShadowMobile.bringUp();
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }
}
