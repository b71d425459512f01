package com.melvalin.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Root mode below Android 4.0, run from RootHelper as ShiroRootService runs it. The test sets
 * nativeLibraryDir to the build's target/native, which is the installer's part on a device.
 * The names stay short: Robolectric's data folder holds them, and the socket path under it must
 * fit a unix socket address (107 bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private Context context;
    private String socket;

    @Before public void reset() {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        socket = new File(context.getFilesDir(), "rootd.sock").getAbsolutePath();
    }

    @After public void stop() {
        RootHelper.stop();
    }

    @Test public void helperServesCore() throws Exception {
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        RootHelper.start(context);
        assertTrue(RootHelper.running(context));
        byte[] account = Account.loadOrRegister(context, "", null);
        String address = Native.address(account);
        assertEquals("the tunnel needs an ipv4 address and a dns server", Host.refusal(() -> Native.rootOpen(socket, address, "", "", "")));
        assertEquals("invalid routing rules", Host.refusal(() -> Native.rootOpen(socket, address, "9.9.9.9", "10.0.0.0/40", "")));
        int tun = Native.rootOpen(socket, address, "9.9.9.9", "10.0.0.0/8\n192.168.0.0/16", "");
        // The core's socket is protected through the helper; a refusal would throw here.
        ShiroRootService owner = Robolectric.buildService(ShiroRootService.class).create().get();
        long core = Native.start(account, tun, "10.0.0.0/8", "", 0, owner);
        Host.await(() -> Native.state(core) == 1);
        Native.stop(core);
        Native.closeFd(tun);
        RootHelper.stop();
        assertFalse(new File(socket).exists());
        assertFalse(RootHelper.running(context));
    }

    @Test public void refusals() throws Exception {
        File libraries = Files.createTempDirectory("lib").toFile();
        context.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        assertEquals("the root helper is not part of this build for this cpu", Host.refusal(() -> RootHelper.start(context)));
        File spaced = new File(libraries, "with space");
        assertTrue(spaced.mkdir() && new File(spaced, "libshirorootd.so").createNewFile());
        context.getApplicationInfo().nativeLibraryDir = spaced.getPath();
        assertTrue(Host.refusal(() -> RootHelper.start(context)).startsWith("the app path has a character the root helper cannot take: "));
        assertFalse(Native.rootPing(socket));
        assertEquals("the root helper is not running", Host.refusal(() -> Native.rootOpen(socket, "172.16.0.2", "9.9.9.9", "", "")));
        assertFalse(RootHelper.running(context));
    }

    @Test public void disconnectPublishesOff() throws Exception {
        TunnelState.set("failed", "root helper stopped");
        Robolectric.buildService(ShiroRootService.class).create()
                .withIntent(new Intent(ShiroRootService.DISCONNECT)).startCommand(0, 1);
        Host.await(() -> "off".equals(TunnelState.state()));
    }
}
