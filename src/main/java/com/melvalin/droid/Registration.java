/*
 * Runs one registration job at a time on a background thread and reports progress through
 * TunnelState and a package-only STATE broadcast. The shared static fields are unguarded. The
 * worker changes them only through a post to the main looper. A generation counter lets cancel, or
 * a newer begin, make an older worker's result be ignored when it arrives.
 */
package com.melvalin.droid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;

final class Registration {
    interface Work { void run() throws IOException; }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bumped by each begin and cancel. A finished worker applies its result only if the value
     * still matches the one it started with.
     */
    private static int generation;
    private static boolean running;
    /**
     * True after a run has succeeded, until takeReady reads it.
     */
    private static boolean ready;

    private Registration() {
    }

    static boolean running() {
        return running;
    }

    /**
     * Reading clears the flag, so each success is reported to at most one caller.
     */
    static boolean takeReady() {
        boolean value = ready;
        ready = false;
        return value;
    }

    static void start(Context context) {
        Context app = context.getApplicationContext();
        // An empty string is used when no proxy preference is stored.
        String proxy = app.getSharedPreferences("shiro", Context.MODE_PRIVATE)
                .getString("registration_proxy", "");
        begin(app, () -> {
            byte[] account = Account.loadOrRegister(app, proxy, null);
            // The account bytes are zeroed as soon as the call returns, so the job leaves no copy
            // of them in this array.
            Arrays.fill(account, (byte) 0);
        });
    }

    static Thread begin(Context context, Work work) {
        // Returns null without starting anything while a run is still in progress.
        if (running) return null;
        Context app = context.getApplicationContext();
        int run = ++generation;
        running = true;
        ready = false;
        publish(app, "registering", "");
        Thread worker = new Thread(() -> {
            String error = null;
            try {
                work.run();
            } catch (IOException ex) {
                // Only IOException is turned into a failure message, with a fixed fallback when
                // the exception carries no message.
                error = ex.getMessage() == null
                        ? "registration failed" : ex.getMessage();
            }
            String message = error;
            MAIN.post(() -> {
                // Drops stale results. For example, begin sets generation to 1, cancel makes it 2,
                // and a new begin makes it 3; the first worker's post then sees 1 ≠ 3 and does
                // nothing.
                if (generation != run || !running) return;
                running = false;
                ready = message == null;
                publish(app, ready ? "off" : "failed",
                        ready ? "" : message);
            });
        }, "shiro-registration");
        worker.start();
        return worker;
    }

    /**
     * Does not stop the worker thread. It only bumps the generation so that the worker's result is
     * discarded, and it publishes "off" at once.
     */
    static void cancel(Context context) {
        if (!running) return;
        generation++;
        running = false;
        ready = false;
        publish(context.getApplicationContext(), "off", "");
    }

    private static void publish(Context context, String state, String error) {
        TunnelState.set(state, error);
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(new Intent("com.melvalin.droid.STATE")
                .setPackage(context.getPackageName()));
    }
}
