package com.melvalin.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Builder.class, Host.Protect.class})
public class VpnServiceTest {
    private ServiceController<ShiroVpnService> service;

    @Before public void reset() {
        Host.reset();
    }

    @After public void destroy() throws Exception {
        if (service != null) {
            service.destroy();
            Host.await(() -> true);
        }
    }

    private void send(String action) {
        if (service == null) service = Robolectric.buildService(ShiroVpnService.class).create();
        service.withIntent(new Intent(action)).startCommand(0, 1);
    }

    private static void settings(String key, Object value) {
        android.content.SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
                .getSharedPreferences("shiro", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else edit.putString(key, (String) value);
        edit.commit();
    }

    @Test public void connectsRegistersAnswersPingAndShowsTraffic() throws Exception {
        Host.Builder.tun = Host.fifo();
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "up".equals(TunnelState.state()));
        assertEquals(113, new File(RuntimeEnvironment.getApplication().getFilesDir(), "shiro.account").length());
        // An ICMP echo request from 172.16.0.2 written into the tunnel is answered by the core.
        byte[] ping = {0x45, 0, 0, 32, 0, 0, 0, 0, 64, 1, 0, 0, (byte) 172, 16, 0, 2, (byte) 192, 0, 2, 1,
                8, 0, 0, 0, 0, 1, 0, 1, 'p', 'i', 'n', 'g'};
        try (FileOutputStream device = new FileOutputStream(Host.Builder.tun)) {
            device.write(ping);
        }
        Host.await(() -> TunnelState.stats() != null && TunnelState.stats()[0] >= 32);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = home.getWindow().getDecorView();
        assertNotNull(Host.find(screen, "Connected"));
        TextView detail = (TextView) ((ViewGroup) Host.find(screen, "Connected").getParent()).getChildAt(1);
        assertTrue(detail.getText().toString().startsWith("↓ 32 B"));
        Host.described(screen, "Statistics").performClick();
        String body = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Received").getText().toString();
        assertTrue(body, body.startsWith("Received: 32 B\nSent: ") && body.contains("Uptime: 0:00:") && body.endsWith("Handshakes: 1"));
        send(ShiroVpnService.DISCONNECT);
        Host.await(() -> "off".equals(TunnelState.state()));
    }

    @Test public void pauseOffersStartAndConnectResumes() throws Exception {
        Host.Builder.tun = Host.fifo();
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "up".equals(TunnelState.state()));
        send(ShiroVpnService.PAUSE);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.await(() -> shadowOf(notices).getNotification(1).actions.length == 1);
        assertEquals("off", TunnelState.state());
        assertEquals("Start", shadowOf(notices).getNotification(1).actions[0].title.toString());
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "up".equals(TunnelState.state()));
        assertEquals(2, Host.Protect.calls);
    }

    /** At the tunnel's end (EOF) RetryPolicy decides: no retry without auto_reconnect, else up to its limit. */
    @Test public void tunnelEndRetriesByPolicyThenFails() throws Exception {
        Host.Builder.tun = new File("/dev/null");
        settings("auto_reconnect", false);
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "failed".equals(TunnelState.state()));
        assertEquals("tunnel: end of stream", TunnelState.error());
        assertEquals(1, Host.Protect.calls);
        settings("auto_reconnect", true);
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "failed".equals(TunnelState.state()));
        assertEquals(1 + 5, Host.Protect.calls);
    }

    @Test public void dnsInsideADirectRangeFailsAndTheHomeScreenSaysWhy() throws Exception {
        settings("direct", "10.0.0.0/8");
        settings("dns", "10.0.0.53");
        send(ShiroVpnService.CONNECT);
        Host.await(() -> "failed".equals(TunnelState.state()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.find(home.getWindow().getDecorView(), "The DNS server must be an IPv4 address that goes through WARP"));
        assertEquals(0, Host.Protect.calls);
    }
}
