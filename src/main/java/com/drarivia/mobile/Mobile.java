/*
 * Static entry points into a native library for starting, connecting, attaching a tunnel file
 * descriptor to, and stopping a service. The static initializer loads Seq and runs _init before
 * any native method can be used.
 */
package com.drarivia.mobile;

import go.Seq;

@SuppressWarnings({"unused", "RedundantSuppression"})
public abstract class Mobile {
    private Mobile() {} // uninstantiable

    // Has no body; calling it only forces the static initializer below to run.
    public static void touch() {}

    private static native void _init();
    static { Seq.touch(); _init(); }

    public static native void attachTunFD(long fd) throws Exception;

    public static native void connect() throws Exception;

    public static native String controlURL();

    public static native void detachTun() throws Exception;

    public static native void disconnect() throws Exception;

    public static native ConnectionAttempt newConnectionAttempt();

    public static native String start(long tunFD, String dataDir) throws Exception;

    public static native String startDaemon(String dataDir) throws Exception;

    public static native void stop() throws Exception;
}
