// Replacement for gomobile's go.Seq (not served by the registry), with the members that the
// com.drarivia.mobile bindings call. It loads no native library: the core behind those bindings is
// not in this repo, and under Robolectric the stand-in in stubs/test answers for it. With no Go side,
// there are no references to count, so tracking does nothing.
package go;

public final class Seq {
    private Seq() {}

    /** Loading this class is all that is needed before the bindings run. */
    public static void touch() {}

    /** A Java object that stands for an object of the core's. */
    public interface Proxy {
        int incRefnum();
    }

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}
}
