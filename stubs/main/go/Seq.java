// Replacement for gomobile's go.Seq (not served by the registry), with the members that the
// com.drarivia.mobile bindings call. It loads no native library: the core behind those bindings is
// not in this repo, and under Robolectric the stand-in in stubs/test answers for it.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** Java objects that the core refers to, with how many references it holds to each. */
    private static final Map<Integer, Proxy> tracked = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    /** Loading this class is all that is needed before the bindings run. */
    public static void touch() {}

    /** A Java object that stands for an object of the core's. */
    public interface Proxy {
        int incRefnum();
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
