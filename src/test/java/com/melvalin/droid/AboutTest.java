package com.melvalin.droid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test public void showsItsRowsAndTheLinkWithoutBrowserExplains() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        for (String text : new String[] {"About", "Version", "0.1", "Model", "Android version", "Architecture",
                "Protocol", "Developer", "example-dev", "License", "GNU GPL v3", "Telegram"}) {
            assertNotNull(text, Host.find(screen, text));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((View) Host.find(screen, "Telegram").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No app on this device can open the link."));
    }
}
