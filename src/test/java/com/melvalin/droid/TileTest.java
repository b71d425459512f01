package com.melvalin.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Tiles.class)
public class TileTest {
    private ShiroTileService tile;
    private Application app;

    @Before public void bind() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        tile = Robolectric.buildService(ShiroTileService.class).create().get();
    }

    @Test public void stateAndSubtitleFollowTheTunnel() {
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Disconnected", tile.getQsTile().getSubtitle());
        TunnelState.set("up", "");
        app.sendBroadcast(new Intent(ShiroVpnService.STATE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Connected", tile.getQsTile().getSubtitle());
        tile.onStopListening();
    }

    @Test public void clickConnectsOnlyWithAccountAndConsent() throws Exception {
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Account.loadOrRegister(app, "", null);
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        assertEquals(ShiroVpnService.CONNECT, shadowOf(app).getNextStartedService().getAction());
        TunnelState.set("up", "");
        tile.onClick();
        assertEquals(ShiroVpnService.DISCONNECT, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void clickCancelsARunningRegistration() throws Exception {
        // The result is handed over on the main looper, so the registration runs until it idles.
        Thread worker = Registration.begin(app, () -> { });
        worker.join();
        tile.onClick();
        assertFalse(Registration.running());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Registration.takeReady());
        assertEquals("off", TunnelState.state());
    }
}
