/*
 * Declares the Java entry points of the native library "shiro", which loads when this class is
 * first initialised. Each method is implemented there. Those declared with IOException can report
 * failures through it, and several pass a long handle returned by start back into stop, state,
 * reason and stats.
 */
package com.melvalin.droid;

final class Native {
    static { System.loadLibrary("shiro"); }

    private Native() {}

    static native void closeFd(int duplicatedDescriptor);

    static native boolean rootPing(String socketPath);

    static native boolean rootProtect(String socketPath, int descriptor);

    /**
     * Takes the socket path, address, DNS server and direct and block strings, and returns an int
     * from the native side.
     */
    static native int rootOpen(
            String socketPath, String address, String dnsServer, String direct,
            String block) throws java.io.IOException;

    static native byte[] register(byte[] roots, String proxy)
            throws java.io.IOException;

    static native void validateDns(String dnsServer, String direct, String block)
            throws java.io.IOException;

    static native String address(byte[] account) throws java.io.IOException;

    static native String[] routes(String direct, String block)
            throws java.io.IOException;

    /**
     * The returned long is the tunnel handle that the methods below take.
     */
    static native long start(byte[] account, int descriptor, String direct,
                             String block, int attempt, Object owner)
            throws java.io.IOException;

    static native void stop(long tunnel);

    static native int state(long tunnel);

    static native String reason(long tunnel);

    static native long[] stats(long tunnel);
}
