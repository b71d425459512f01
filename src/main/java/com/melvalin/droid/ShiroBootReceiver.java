package com.melvalin.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Connects after boot when the "startup" setting (connect_at_startup) is on. Like the tile, the
 * VPN path starts only with an account and consent already held, since no screen can ask here.
 */
public final class ShiroBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("shiro", Context.MODE_PRIVATE).getBoolean("connect_at_startup", false)) return;
        if (Build.VERSION.SDK_INT < 14) {
            context.startService(new Intent(context, ShiroRootService.class).setAction(ShiroRootService.CONNECT));
        } else if (Account.exists(context) && VpnConsent.prepare(context) == null) {
            Intent connect = new Intent(context, ShiroVpnService.class).setAction(ShiroVpnService.CONNECT);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(connect);
            else context.startService(connect);
        }
    }
}
