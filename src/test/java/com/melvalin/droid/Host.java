package com.melvalin.droid;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The host's part under Robolectric (the OS's VPN calls) and the waits the tests share. */
final class Host {
    private Host() {}

    /** Builder.establish hands out this file as the tun descriptor. */
    @Implements(VpnService.Builder.class)
    public static class Builder {
        static File tun;

        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws Exception {
            return real.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** VpnService.protect succeeds, as on a device; each call is counted (one per core start). */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        static volatile int calls;

        @Implementation
        protected boolean protect(int socket) {
            calls++;
            return true;
        }
    }

    /** The system's quick settings host: it binds a tile and opens the app for a collapsing tile. */
    @Implements(TileService.class)
    public static class Tiles {
        private Tile tile;

        @Implementation
        protected final Tile getQsTile() {
            if (tile == null) tile = Shadow.newInstanceOf(Tile.class);
            return tile;
        }

        @Implementation
        protected void startActivityAndCollapse(PendingIntent pending) throws Exception {
            pending.send();
        }
    }

    static void reset() {
        TunnelState.set("off", "");
        Protect.calls = 0;
    }

    interface Action { void run() throws Exception; }

    /** The message of the IOException that action throws. */
    static String refusal(Action action) {
        return assertThrows(IOException.class, action::run).getMessage();
    }

    static File fifo() throws Exception {
        File file = File.createTempFile("tun", ".fifo");
        file.delete();
        if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0) fail("mkfifo");
        file.deleteOnExit();
        return file;
    }

    /** Moves the host's clock on, 100 ms a step, until done holds (the service's worker polls in host time). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out in state " + TunnelState.state() + " " + TunnelState.error());
    }

    /** The first view in the tree, depth first, that matches. */
    static View first(View view, Predicate<View> matches) {
        if (matches.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView whose text starts with text. */
    static TextView find(View view, String text) {
        return (TextView) first(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    static View described(View view, String description) {
        return first(view, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    static <T extends View> T first(View view, Class<T> type) {
        return type.cast(first(view, type::isInstance));
    }
}
