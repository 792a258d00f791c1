/*
 * Java handle for a connection attempt held on the native side, identified by an integer reference
 * number registered with Seq while this proxy exists. A new instance either asks native code for a
 * fresh reference or wraps one passed in; cancel and connect run natively.
 */
package com.drarivia.mobile;

import go.Seq;

import java.util.Arrays;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class ConnectionAttempt implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;
    // Adds another Seq reference to the same native object before handing the number out.
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ConnectionAttempt() { this.refnum = __NewConnectionAttempt(); Seq.trackGoRef(refnum, this); }
    private static native int __NewConnectionAttempt();

    ConnectionAttempt(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    // Any two instances compare equal and share one hash code, since refnum is not compared.
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConnectionAttempt)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConnectionAttempt").append("{");
        return b.append("}").toString();
    }

    public native void cancel();

    public native void connect() throws Exception;
}
