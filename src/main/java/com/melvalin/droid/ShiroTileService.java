/*
 * Runs a Quick Settings tile that shows the tunnel state held in TunnelState and starts or stops
 * ShiroVpnService. While the tile is listening, a receiver for ShiroVpnService.STATE broadcasts
 * calls refresh. refresh copies the current state into the tile's active flag, label and, on API
 * 29+, subtitle. A tap cancels a running registration, sends DISCONNECT while active, or sends
 * CONNECT when an account exists and VpnConsent.prepare returns null. In any other case it opens
 * MainActivity.
 */
package com.melvalin.droid;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

@TargetApi(24)
public final class ShiroTileService extends TileService {
    /**
     * Keeps registration and unregistration paired, so repeated start or stop callbacks never
     * register the receiver twice or unregister one that is not registered.
     */
    private boolean listening;
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            refresh();
        }
    };

    @Override public void onStartListening() {
        super.onStartListening();
        if (!listening) {
            IntentFilter filter = new IntentFilter(ShiroVpnService.STATE);
            // From API 33 the receiver is registered as not exported; the service still reaches it
            // because its broadcasts are addressed to this package.
            if (Build.VERSION.SDK_INT >= 33) Api33.register(this, changes, filter);
            else registerReceiver(changes, filter);
            listening = true;
        }
        // Runs on every start, even when already listening, so the tile is correct at once instead
        // of after the next broadcast.
        refresh();
    }

    @Override public void onStopListening() {
        if (listening) {
            unregisterReceiver(changes);
            listening = false;
        }
        super.onStopListening();
    }

    @Override public void onClick() {
        super.onClick();
        // Checked before TunnelState.active, which also counts "registering" as active, so a tap
        // during registration cancels it instead of sending DISCONNECT.
        if (Registration.running()) {
            Registration.cancel(this);
        } else if (TunnelState.active()) {
            startTunnel(ShiroVpnService.DISCONNECT);
        } else if (Account.exists(this) && VpnConsent.prepare(this) == null) {
            startTunnel(ShiroVpnService.CONNECT);
        } else {
            openApp();
        }
    }

    private void startTunnel(String action) {
        Intent intent = new Intent(this, ShiroVpnService.class).setAction(action);
        try {
            // Only CONNECT uses startForegroundService, matching the service, which calls
            // startForeground only for CONNECT; both start failures end in a log entry and a
            // toast.
            if (Build.VERSION.SDK_INT >= 26 && ShiroVpnService.CONNECT.equals(action)) startForegroundService(intent);
            else startService(intent);
        } catch (IllegalStateException e) {
            Log.e("shiro", "quick settings could not start VPN service", e);
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Log.e("shiro", "quick settings cannot start VPN service", e);
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void refresh() {
        Tile tile = getQsTile();
        // getQsTile may return null, and then nothing is updated.
        if (tile == null) return;
        String state = TunnelState.state();
        tile.setState(TunnelState.active() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("Shiro");
        if (Build.VERSION.SDK_INT >= 29) Api29.subtitle(tile, getString(statusText(state)));
        tile.updateTile();
    }

    /**
     * Maps published state strings to labels; "off" and any unknown string, for example "paused",
     * fall through to disconnected.
     */
    static int statusText(String state) {
        if ("up".equals(state)) return R.string.connected;
        if ("registering".equals(state)) return R.string.registering;
        if ("connecting".equals(state)) return R.string.connecting;
        if ("failed".equals(state)) return R.string.connection_failed;
        return R.string.disconnected;
    }

    private void openApp() {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On API 34+ startActivityAndCollapse is given a PendingIntent; older levels take the
        // Intent directly.
        if (Build.VERSION.SDK_INT >= 34) Api34.open(this, intent);
        else startActivityAndCollapse(intent);
    }

    @TargetApi(33)
    private static final class Api33 {
        static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @TargetApi(29)
    private static final class Api29 {
        static void subtitle(Tile tile, String value) {
            tile.setSubtitle(value);
        }
    }

    @TargetApi(34)
    private static final class Api34 {
        static void open(ShiroTileService service, Intent intent) {
            PendingIntent pending = PendingIntent.getActivity(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            service.startActivityAndCollapse(pending);
        }
    }
}
