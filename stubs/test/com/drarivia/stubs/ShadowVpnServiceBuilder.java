// Stand-in for the TUN device that VpnService.Builder makes (Robolectric has none: its Builder
// throws on addAddress, addDnsServer and addRoute, and establish() gives null): a Robolectric shadow
// named in src/test/resources/robolectric.properties. It records what the app configures, and
// establish() opens a plain file as the device, unless the app lacks the VPN consent, as on Android.
package com.drarivia.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Open devices whose fd was detached, by fd: whoever took the fd releases it. */
    private static final Map<Integer, RandomAccessFile> detached = new HashMap<>();
    private static List<String> established = new ArrayList<>();

    @RealObject private VpnService.Builder builder;
    private final List<String> config = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallow " + packageName);
    }

    private VpnService.Builder record(String setting) {
        config.add(setting);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File path = File.createTempFile("tun", null);
        path.deleteOnExit();
        RandomAccessFile device = new RandomAccessFile(path, "rw");
        synchronized (ShadowVpnServiceBuilder.class) {
            established = new ArrayList<>(config);
        }
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            private boolean open = true;

            @Override
            public int detachFd() {
                open = false;
                int fd = ReflectionHelpers.getField(fdOf(device), "fd");
                synchronized (ShadowVpnServiceBuilder.class) {
                    detached.put(fd, device);
                }
                return fd;
            }

            @Override
            public void close() throws IOException {
                if (open) device.close();
                open = false;
            }
        };
    }

    private static Object fdOf(RandomAccessFile device) {
        try {
            return device.getFD();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void release(long fd) {
        RandomAccessFile device = detached.remove((int) fd);
        try {
            if (device != null) device.close();
        } catch (IOException ignored) {
        }
    }

    // What tests read.

    /** What the app set on the builder of the last device made, in the order set. */
    public static synchronized List<String> established() {
        return established;
    }

    public static synchronized boolean isOpen(long fd) {
        return detached.containsKey((int) fd);
    }
}
