/*
 * Keeps the registered account as a fixed-size file in the app's files directory. When the file
 * exists, loadOrRegister checks only its length and returns the saved bytes. Otherwise it runs the
 * optional callback, registers through Native using the bundled root certificates and the proxy
 * argument, and saves the result through a synced temporary file that is renamed into place. The
 * method is synchronized on the class, so two callers in one process cannot both register.
 */
package com.melvalin.droid;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Registers once, then keeps the account file durably. */
final class Account {
    /**
     * Exact byte length an account file must have; shorter or longer files are rejected as
     * damaged.
     */
    private static final int SIZE = 113;

    private Account() {}

    /**
     * Checks presence only, so a damaged file still counts as existing.
     */
    static boolean exists(Context context) {
        return new File(context.getFilesDir(), "shiro.account").exists();
    }

    static synchronized byte[] loadOrRegister(Context context, String proxy,
                                              Runnable contacting) throws IOException {
        File file = new File(context.getFilesDir(), "shiro.account");
        if (file.exists()) {
            byte[] raw = read(new FileInputStream(file), SIZE);
            if (raw.length != SIZE) throw new IOException("the saved WARP account is damaged");
            Native.address(raw);
            return raw;
        }
        // Runs only on the registration path, before the certificates are read.
        if (contacting != null) contacting.run();
        // The certificate bundle is read with a 2 MiB cap (1 << 21 bytes).
        byte[] roots = read(context.getAssets().open("roots.pem"), 1 << 21);
        byte[] raw = Native.register(roots, proxy);
        File tmp = new File(context.getFilesDir(), "shiro.account.tmp");
        boolean saved = false;
        try {
            // openFileOutput writes into the same files directory as tmp, so the rename stays
            // within one directory.
            FileOutputStream out = context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE);
            try {
                out.write(raw);
                // Syncing before the rename makes the data durable before the final name appears.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // Write to a temporary file first so a crash never leaves a half-written account.
            if (!tmp.renameTo(file)) throw new IOException("cannot save the WARP account");
            saved = true;
            return raw;
        } finally {
            // On any failure after registration, the in-memory copy is zeroed and the temporary
            // file is removed; the caller only sees the exception.
            if (!saved) {
                Arrays.fill(raw, (byte) 0);
                if (tmp.exists() && !tmp.delete()) Log.w("shiro", "cannot remove temporary account");
            }
        }
    }

    /**
     * Reads the whole stream and then closes it. The size is checked before each write, so the
     * total never passes limit. With a limit of 113 and a 200-byte file, the first read returns
     * 200; since 0 > 113 - 200 holds, the method throws.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (bytes.size() > limit - read) throw new IOException("file is too large");
                bytes.write(chunk, 0, read);
            }
            return bytes.toByteArray();
        } finally {
            input.close();
        }
    }
}
