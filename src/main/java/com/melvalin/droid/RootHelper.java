/*
 * Starts, checks and stops a privileged helper process, used only on devices below API level 14.
 * `start` tries each su binary in turn and writes an exec line into the su shell's stdin, so the
 * shell is replaced by the bundled native helper; the line passes a socket path in the app's files
 * directory and the app's uid. It then waits for the helper to print READY as its first stdout
 * line. The static `process` field is shared by `running`, `start` and `stop`, all synchronized on
 * the class. `running` clears the field once the process has exited; otherwise it pings the
 * socket.
 */
package com.melvalin.droid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class RootHelper {
    private static final String LIBRARY = "libshirorootd.so";
    private static final String TAG = "shiro";
    /**
     * Upper bound on how long `awaitReady` waits for the helper's first output line, which
     * includes the time su takes to grant access.
     */
    private static final long READY_TIMEOUT_MS = 60_000L;
    /**
     * `startSu` tries these in this order. The bare "su" is looked up through PATH by
     * `Runtime.exec`; the rest are absolute locations.
     */
    private static final String[] SU_PATHS = {
        "su",
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/bin/failsafe/su",
    };
    /**
     * The su process that became the helper through exec. It is set only after READY, and cleared
     * when `running` sees it exit or `stop` sees it end. Guarded by the class lock.
     */
    private static Process process;

    private RootHelper() {}

    static boolean needed() {
        return Build.VERSION.SDK_INT < 14;
    }

    /**
     * `exitValue` throws `IllegalThreadStateException` while the process is alive, so the catch
     * branch is the alive case. Being alive is not enough: the helper must also answer a ping on
     * its socket.
     */
    static synchronized boolean running(Context context) {
        if (process == null) return false;
        try {
            process.exitValue();
            process = null;
            return false;
        } catch (IllegalThreadStateException still) {
            File socket = new File(context.getFilesDir(), "rootd.sock");
            return Native.rootPing(socket.getAbsolutePath());
        }
    }

    static synchronized void start(Context context) throws IOException {
        if (running(context)) return;
        // Reached when the process is alive but does not answer the ping. Refusing here avoids
        // starting a second helper next to it.
        if (process != null) throw new IOException("the previous root helper is still cleaning up");
        File helper = new File(context.getApplicationInfo().nativeLibraryDir, LIBRARY);
        if (!helper.isFile()) {
            throw new IOException("the root helper is not part of this build for this cpu");
        }
        File socket = new File(context.getFilesDir(), "rootd.sock");
        // Each path is passed through `shellWord`, which rejects rather than quotes. The uid is an
        // int, so it is digits only. The leading exec makes the su process handle become the
        // helper itself, and the trailing newline submits the line.
        String command = "exec " + shellWord(helper.getAbsolutePath())
            + " " + shellWord(socket.getAbsolutePath())
            + " " + android.os.Process.myUid() + "\n";
        Process started = startSu(new SuLauncher() {
            @Override public Process launch(String binary) throws IOException {
                return Runtime.getRuntime().exec(new String[] {binary});
            }
        });
        // Order matters: send the command, start draining stderr, then block on READY. On any
        // IOException the started process is destroyed and the `process` field stays untouched.
        try {
            OutputStream pipe = started.getOutputStream();
            pipe.write(command.getBytes("UTF-8"));
            pipe.flush();
            drain(started);
            awaitReady(started);
        } catch (IOException e) {
            started.destroy();
            throw e;
        }
        process = started;
    }

    /**
     * Returns the first launch that does not throw. A successful launch does not mean root was
     * granted; only READY shows that. If every path fails, the last exception is chained as the
     * cause.
     */
    static Process startSu(SuLauncher launcher) throws IOException {
        IOException last = null;
        for (String binary : SU_PATHS) {
            try {
                return launcher.launch(binary);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("root access is needed on this android and su could not be started", last);
    }

    /**
     * Closing stdin is the only signal sent to the helper. The blocking `waitFor` runs on a daemon
     * thread, so the caller waits at most five seconds through `join`. The class lock is held
     * throughout, so `running` and `start` block meanwhile.
     */
    static synchronized void stop() {
        if (process == null) return;
        final Process stopping = process;
        try {
            stopping.getOutputStream().close();
        } catch (IOException e) {
            Log.w(TAG, "the root helper's pipe was already closed", e);
        }
        Thread waiter = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    stopping.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "shiro-rootd-stop");
        waiter.setDaemon(true);
        waiter.start();
        try {
            waiter.join(5_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the wait timed out, the field stays set, so `start` keeps throwing until a later
        // `stop` or `running` sees the process end.
        if (waiter.isAlive()) {
            // Do not force-stop and do not release an unverifiable process.
            Log.e(TAG, "the root helper did not finish cleanup");
        } else {
            process = null;
        }
    }

    /**
     * Returns the value unchanged when every character is an ASCII letter, digit, '/', '.', '_' or
     * '-', and throws otherwise. Since nothing is quoted, a space or a quote would change how the
     * su shell splits the line. An empty string passes.
     */
    static String shellWord(String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-';
            if (!safe) {
                throw new IOException("the app path has a character the root helper cannot take: " + value);
            }
        }
        return value;
    }

    /**
     * A one-element array serves as both result slot and monitor. The reader thread stores the
     * first stdout line, or "" on end of stream or a read error; null means no result yet. Only an
     * exact "READY" succeeds.
     */
    private static void awaitReady(final Process started) throws IOException {
        final String[] outcome = new String[1];
        Thread reader = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    BufferedReader out = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), "UTF-8"));
                    String first = out.readLine();
                    synchronized (outcome) {
                        outcome[0] = first == null ? "" : first;
                        outcome.notifyAll();
                    }
                    // Keeps reading the rest of stdout so the helper never blocks on a full pipe.
                    // The thread ends at end of stream.
                    while (out.readLine() != null) {}
                } catch (IOException e) {
                    synchronized (outcome) {
                        // A failure after the first line has been read must not overwrite that
                        // line.
                        if (outcome[0] == null) outcome[0] = "";
                        outcome.notifyAll();
                    }
                }
            }
        }, "shiro-rootd-out");
        reader.setDaemon(true);
        reader.start();

        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        synchronized (outcome) {
            while (outcome[0] == null) {
                // The remaining time is recomputed after every wakeup. For example, if `wait`
                // returns after 20 s with no result, `left` is 40000 and the loop waits again.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IOException("root access was not granted in time");
                try {
                    outcome.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for root access");
                }
            }
        }
        if (!"READY".equals(outcome[0])) {
            throw new IOException("root access was refused or the helper could not start");
        }
    }

    /**
     * Logs the helper's stderr line by line on a daemon thread so that pipe cannot fill up. It is
     * started before `awaitReady`, so su errors reach the log during the wait.
     */
    private static void drain(final Process started) {
        Thread errors = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    BufferedReader err = new BufferedReader(
                        new InputStreamReader(started.getErrorStream(), "UTF-8"));
                    String line;
                    while ((line = err.readLine()) != null) {
                        Log.w(TAG, "shiro_rootd: " + line);
                    }
                } catch (IOException ignored) {}
            }
        }, "shiro-rootd-err");
        errors.setDaemon(true);
        errors.start();
    }

    /**
     * Separates how a binary is run from the search order in `startSu`; `start` supplies one that
     * calls `Runtime.exec` with no arguments.
     */
    interface SuLauncher {
        Process launch(String binary) throws IOException;
    }
}
