package com.melvalin.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before public void reset() {
        Host.reset();
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test public void showsStateAndTheErrorTextOfTheLastFailure() {
        MainActivity activity = open();
        assertNotNull(Host.find(screen(activity), "Disconnected"));
        TunnelState.set("failed", "tunnel: end of stream");
        activity.sendBroadcast(new Intent(ShiroVpnService.STATE).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.find(screen(activity), "Connection failed"));
        assertNotNull(Host.find(screen(activity), "Tunnel: the connection ended"));
    }

    @Test public void statisticsWithoutConnection() {
        MainActivity activity = open();
        View chart = Host.described(screen(activity), "Statistics");
        chart.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Host.find(dialog.getWindow().getDecorView(), "There is no connection."));
    }

    @Test public void gearOpensSettings() {
        MainActivity activity = open();
        Host.described(screen(activity), "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Power with no account registers, then asks consent; OK starts the VPN service with CONNECT. */
    @Test public void powerRegistersThenAsksConsentThenConnects() throws Exception {
        MainActivity activity = open();
        Host.described(screen(activity), "Connect or disconnect").performClick();
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(Account.exists(activity));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ShiroVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(ShiroVpnService.CONNECT, started.getAction());
    }

    @Test public void refusedConsentShowsTheRefusal() throws Exception {
        MainActivity activity = open();
        View power = Host.described(screen(activity), "Connect or disconnect");
        power.performClick();
        assertEquals("registering", TunnelState.state());
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(Host.find(screen(activity), "VPN permission was refused"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void powerCancelsRegistrationAndDisconnectsWhenActive() {
        MainActivity activity = open();
        View power = Host.described(screen(activity), "Connect or disconnect");
        power.performClick();
        power.performClick();
        assertEquals("off", TunnelState.state());
        TunnelState.set("up", "");
        power.performClick();
        assertEquals(ShiroVpnService.DISCONNECT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
