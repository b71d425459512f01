package com.melvalin.droid;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

final class VpnConsent {
    private VpnConsent() {}

    /**
     * The system consent Intent, or null when consent is held. Below API 14 there is no VpnService
     * and root mode needs no consent, so it is always null there.
     */
    static Intent prepare(Context context) {
        if (Build.VERSION.SDK_INT < 14) return null;
        return VpnService.prepare(context);
    }
}
