/*
 * Runs the tunnel as a VpnService whose real work happens on a single HandlerThread. Requests from
 * onStartCommand, onRevoke, onDestroy and the connectivity receiver set the volatile wanted and
 * paused flags, bump generation, and post work tagged with the new value. Each posted step checks
 * live(run) or run == generation, so work left over from an earlier request stops. Connecting
 * reads preferences, loads or registers the account, establishes the tun interface and starts the
 * native core. monitor then polls the core every 500 ms and restarts it through RetryPolicy.
 * publish records each state in TunnelState, refreshes the foreground notification and broadcasts
 * STATE.
 */
package com.melvalin.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public final class ShiroVpnService extends VpnService {
    private static final String TAG = "shiro";
    /**
     * One notification id shared by startForeground and later notify calls, so each update
     * replaces the same notification.
     */
    private static final int NOTICE = 1;
    public static final String STATE = "com.melvalin.droid.STATE";
    public static final String PAUSE = "com.melvalin.droid.PAUSE";
    public static final String CONNECT = "com.melvalin.droid.CONNECT";
    public static final String DISCONNECT = "com.melvalin.droid.DISCONNECT";
    private HandlerThread thread;
    /**
     * core, tun, account, attempt and wasUp are changed only from runnables posted here.
     */
    private Handler worker;
    private BroadcastReceiver networkReceiver;
    private ParcelFileDescriptor tun;
    /**
     * Native core handle; 0 means no core is running.
     */
    private long core;
    private byte[] account;
    /**
     * Bumped by every request; a posted step whose run no longer matches belongs to a superseded
     * request.
     */
    private volatile int generation;
    private volatile boolean wanted;
    /**
     * Chooses the notification buttons (Start versus Pause and Stop) and the paused text.
     */
    private volatile boolean paused;
    /**
     * Cleared before stopForeground, so publish stops posting notifications once the service
     * leaves the foreground.
     */
    private volatile boolean foreground;
    /**
     * Whether the current core has reached state 1; passed to RetryPolicy on failure.
     */
    private boolean wasUp;
    /**
     * Retry counter given to Native.start; a negative value from RetryPolicy means give up.
     */
    private int attempt;
    private boolean networkOffline;
    /**
     * Empty until the first connected broadcast, which only records the network key and does not
     * trigger a reconnect.
     */
    private String network = "";

    @Override public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("shiro-vpn");
        thread.start();
        worker = new Handler(thread.getLooper());
        networkReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
                if (active == null || !active.isConnected()) {
                    networkOffline = true;
                    return;
                }
                // Key built from type, subtype and extra info; a change in any part counts as a
                // different network.
                String current = active.getType() + ":" + active.getSubtype() + ":" + active.getExtraInfo();
                // Reconnects only when a previous network was recorded, the tunnel is wanted, and
                // the device was offline or the key changed; for example, losing network A and
                // getting A back reconnects through networkOffline.
                if (network.length() != 0 && (networkOffline || !network.equals(current)) && wanted) {
                    final int run = ++generation;
                    worker.post(new Runnable() { @Override public void run() { reconnect(run); }});
                }
                network = current;
                networkOffline = false;
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override public int onStartCommand(Intent requested, int flags, int startId) {
        String action = requested == null ? null : requested.getAction();
        if (PAUSE.equals(action)) {
            // A pause while not wanted is ignored, so an idle service never becomes paused;
            // pause() keeps the service and notification alive with a Start button.
            if (!wanted) return START_NOT_STICKY;
            wanted = false;
            paused = true;
            final int run = ++generation;
            worker.post(new Runnable() { @Override public void run() { pause(run); }});
            return START_NOT_STICKY;
        }
        if (DISCONNECT.equals(action)) {
            wanted = false;
            paused = false;
            final int run = ++generation;
            worker.post(new Runnable() { @Override public void run() {
                disconnect(run, "off", "");
            }});
            return START_NOT_STICKY;
        }
        // A CONNECT that arrives while already wanted is ignored, so a repeated tap does not
        // restart the tunnel.
        if (!CONNECT.equals(action)) return START_NOT_STICKY;
        if (wanted) return START_NOT_STICKY;
        wanted = true;
        // paused is cleared before notice is built, so the foreground notification shows Pause and
        // Stop rather than Start.
        paused = false;
        publish("connecting", "");
        final int run = ++generation;
        // This is the foreground call that pairs with startForegroundService from callers on API
        // 26+.
        startForeground(NOTICE, notice(getString(R.string.connecting)));
        foreground = true;
        worker.post(new Runnable() { @Override public void run() { connect(run); }});
        return START_NOT_STICKY;
    }

    @Override public void onRevoke() {
        wanted = false;
        final int run = ++generation;
        worker.post(new Runnable() { @Override public void run() {
            disconnect(run, "failed", "VPN permission was revoked");
        }});
    }

    @Override public void onDestroy() {
        if (wanted) publish("failed", "VPN service stopped");
        wanted = false;
        // The bump makes every step already queued stale; the cleanup posted below runs after them
        // and then quits the looper.
        generation++;
        unregisterReceiver(networkReceiver);
        worker.post(new Runnable() { @Override public void run() {
            cleanup();
            thread.getLooper().quit();
        }});
        super.onDestroy();
    }

    private boolean live(int run) {
        return wanted && generation == run;
    }

    private void connect(final int run) {
        if (!live(run)) return;
        // Releases any core, tun and account from an earlier run before building new ones.
        cleanup();
        SharedPreferences prefs = getSharedPreferences("shiro", MODE_PRIVATE);
        String direct = prefs.getString("direct", "");
        String block = prefs.getString("block", "");
        String dnsServer = prefs.getString("dns", "1.1.1.1");
        try {
            String[] routes = Native.routes(direct, block);
            Native.validateDns(dnsServer, direct, block);
            account = Account.loadOrRegister(this, prefs.getString("registration_proxy", ""),
                    new Runnable() { @Override public void run() {
                        if (live(run)) publish("registering", "");
                    }});
            // A pause, disconnect or revoke may arrive while loadOrRegister runs, so the
            // generation is checked again and the new account is released.
            if (!live(run)) {
                cleanup();
                return;
            }
            Builder builder = configureTunnel(new Builder(),
                    Native.address(account), routes, dnsServer);
            tun = builder.establish();
            // establish returns null when the app is not prepared for VPN or permission was
            // revoked.
            if (tun == null) throw new IOException("VPN permission was refused or revoked");
            // Checked again after establish so a request made meanwhile closes the new tun instead
            // of starting a core on it.
            if (!live(run)) {
                cleanup();
                return;
            }
            attempt = 0;
            wasUp = false;
            startCore(run, direct, block);
        } catch (IOException e) {
            failed(run, e.getMessage());
        } catch (IllegalArgumentException e) {
            failed(run, "the system refused VPN settings: " + e.getMessage());
        } catch (SecurityException e) {
            failed(run, "VPN permission is missing: " + e.getMessage());
        } catch (IllegalStateException e) {
            failed(run, "VPN service is unavailable: " + e.getMessage());
        }
    }

    static Builder configureTunnel(Builder builder, String address, String[] routes, String dnsServer) {
        builder.setSession("Shiro").setMtu(1280);
        builder.addAddress(address, 32);
        if (Build.VERSION.SDK_INT < 21) {
            // Route the whole IPv6 destination space into the tunnel so it
            // does not go outside it.
            builder.addAddress("fd00:5348::1", 128);
            builder.addRoute("::", 0);
        }
        for (String route : routes) {
            int slash = route.indexOf('/');
            builder.addRoute(route.substring(0, slash), Integer.parseInt(route.substring(slash + 1)));
        }
        builder.addDnsServer(dnsServer);
        return builder;
    }

    private void startCore(final int run, final String direct, final String block) throws IOException {
        if (!live(run)) {
            cleanup();
            return;
        }
        publish("connecting", "");
        // The core is given the tun descriptor and the retry count; monitor's first poll comes 500
        // ms later.
        core = Native.start(account, tun.getFd(), direct, block, attempt, this);
        worker.postDelayed(new Runnable() { @Override public void run() {
            monitor(run, direct, block);
        }}, 500);
    }

    /**
     * State 1 refreshes stats on every poll and publishes "up" only on the first; state 2 reads
     * the reason before stopping the core, asks RetryPolicy for the next attempt, and either
     * restarts or fails. Any other code keeps polling.
     */
    private void monitor(final int run, final String direct, final String block) {
        if (!live(run) || core == 0) return;
        int code = Native.state(core);
        if (code == 1) {
            TunnelState.updateStats(Native.stats(core));
            if (!wasUp) {
                wasUp = true;
                attempt = 0;
                publish("up", "");
            }
        } else if (code == 2) {
            String failure = Native.reason(core);
            Native.stop(core);
            core = 0;
            SharedPreferences prefs = getSharedPreferences("shiro", MODE_PRIVATE);
            attempt = RetryPolicy.next(attempt, wasUp,
                    prefs.getBoolean("auto_reconnect", true),
                    prefs.getBoolean("failover", true));
            // Reset so the restarted core must reach state 1 again before RetryPolicy treats it as
            // having been up.
            wasUp = false;
            if (attempt < 0) {
                failed(run, failure);
                return;
            }
            try {
                startCore(run, direct, block);
            } catch (IOException e) {
                failed(run, e.getMessage());
            }
            return;
        }
        worker.postDelayed(new Runnable() { @Override public void run() {
            monitor(run, direct, block);
        }}, 500);
    }

    /**
     * Rebuilds the whole tunnel, not only the core, after a network change.
     */
    private void reconnect(int run) {
        if (!live(run)) return;
        cleanup();
        connect(run);
    }

    private void failed(int run, String message) {
        // A stale run only releases its resources and leaves state and notification to the newer
        // request.
        if (!live(run)) {
            cleanup();
            return;
        }
        wanted = false;
        cleanup();
        // A null message, for example from an exception without one, is published as "connection
        // failed".
        String reason = message == null ? "connection failed" : message;
        publish("failed", reason);
        foreground = false;
        stopForeground(true);
        stopSelf();
    }

    private void pause(int run) {
        // Compares only the generation because PAUSE has already cleared wanted; the service stays
        // in the foreground.
        if (run != generation) return;
        cleanup();
        publish("off", "");
    }

    private void disconnect(int run, String nextState, String error) {
        if (run != generation) return;
        cleanup();
        publish(nextState, error);
        foreground = false;
        stopForeground(true);
        stopSelf();
    }

    private void cleanup() {
        // The core is stopped before the tun descriptor it was started with is closed; the account
        // bytes are then zero-filled.
        if (core != 0) {
            Native.stop(core);
            core = 0;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.w(TAG, "cannot close tunnel", e);
            }
            tun = null;
        }
        if (account != null) {
            Arrays.fill(account, (byte)0);
            account = null;
        }
    }

    private void publish(String nextState, String error) {
        TunnelState.set(nextState, error);
        // Notifications change only in the foreground, for the three active states and for a
        // paused "off"; other states just update TunnelState and broadcast.
        if (foreground && (nextState.equals("registering") ||
                nextState.equals("connecting") || nextState.equals("up"))) {
            int text = nextState.equals("up") ? R.string.connected :
                    nextState.equals("registering") ? R.string.registering : R.string.connecting;
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTICE, notice(getString(text)));
        } else if (foreground && paused && nextState.equals("off")) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTICE, notice(getString(R.string.paused)));
        }
        Intent update = new Intent(STATE).setPackage(getPackageName());
        update.putExtra("state", nextState);
        update.putExtra("error", error);
        // Stats are attached only on the worker, which owns the core and may stop it meanwhile,
        // and only while a core exists.
        if (Looper.myLooper() == thread.getLooper() && core != 0) {
            update.putExtra("stats", Native.stats(core));
        }
        sendBroadcast(update);
        Log.i(TAG, nextState + (error.length() == 0 ? "" : ": " + error));
    }

    private PendingIntent servicePending(String action) {
        Intent intent = new Intent(this, ShiroVpnService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= 26 && CONNECT.equals(action))
            return PendingIntent.getForegroundService(this, 1, intent, flags);
        // Request codes are 1 for the foreground CONNECT, and otherwise length + 2: 26 for PAUSE,
        // 31 for DISCONNECT and 28 for CONNECT below API 26.
        return PendingIntent.getService(this, action.length() + 2, intent, flags);
    }

    @SuppressWarnings("deprecation")
    private Notification notice(String text) {
        // The channel is created on every call on API 26+ before the notification is attached to
        // it.
        if (Build.VERSION.SDK_INT >= 26) NotificationChannelCompat.create(this);
        Intent open = new Intent(this, MainActivity.class);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent launch = PendingIntent.getActivity(this, 0, open, pendingFlags);
        Notification.Builder notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                .setContentTitle("Shiro")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(launch);
        if (Build.VERSION.SDK_INT >= 26) NotificationChannelCompat.setChannel(notification);
        if (Build.VERSION.SDK_INT >= 16) {
            if (paused) {
                notification.addAction(0, getString(R.string.notification_start), servicePending(CONNECT));
            } else {
                notification.addAction(0, getString(R.string.notification_pause), servicePending(PAUSE));
                notification.addAction(0, getString(R.string.notification_stop), servicePending(DISCONNECT));
            }
        }
        // On API 31+ the notification is shown immediately instead of after the system's
        // foreground-service delay.
        if (Build.VERSION.SDK_INT >= 31) notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return notification.getNotification();
    }

}
