package com.melvalin.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test public void connectsAtStartupOnlyWhenSetWithAccountAndConsent() throws Exception {
        Account.loadOrRegister(app, "", null);
        ShadowVpnService.setPrepareResult(null);
        assertNull(boot());
        app.getSharedPreferences("shiro", Context.MODE_PRIVATE).edit().putBoolean("connect_at_startup", true).commit();
        Intent started = boot();
        assertEquals(ShiroVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(ShiroVpnService.CONNECT, started.getAction());
        ShadowVpnService.setPrepareResult(new Intent());
        assertNull(boot());
    }
}
