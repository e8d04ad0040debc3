/*
 * Checks that MainActivity, started under Robolectric through RunningApp, loads its start page and
 * has both plugins registered.
 */
package com.lanvaria.unibasemobile362312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cynonix.plugins.barcode.KT40Scanner;
import com.cynonix.plugins.comms.UVPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheStartPageWithBothPluginsRegistered() throws Exception {
        RunningApp app = new RunningApp();

        assertEquals("https://localhost/index.html", shadowOf((WebView) app.appView.getView()).getLastLoadedUrl());
        // read() returns -1 at end of stream, so this passes only if the packaged file has a
        // non-zero first byte.
        assertTrue(app.controller.get().getAssets().open("www/index.html").read() > 0);
        // getPlugin looks the plugin up by service name; instanceof checks the class that the name
        // maps to.
        assertTrue(app.pluginManager.getPlugin("KT40Scanner") instanceof KT40Scanner);
        assertTrue(app.pluginManager.getPlugin("UVPipe") instanceof UVPipe);
    }
}
