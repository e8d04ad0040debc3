/*
 * Tests of the KT40Scanner plugin under Robolectric, with a fresh MainActivity for each test,
 * driven through RunningApp's bridge calls. The test takes the scanner engine's part by sending
 * ordered decode broadcasts to the application. It reads back the page's results as Cordova
 * encodes them. Broadcasts that the plugin sends are checked against the intents that the shadow
 * application records.
 */
package com.cynonix.plugins.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvaria.unibasemobile362312.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KT40ScannerTest {

    /**
     * The plugin's receiver listens for this action; the test after this checks that a receiver
     * for it exists once the plugin is loaded.
     */
    private static final String DECODE = "com.se4500.onDecodeComplete";
    private static final String START_SCAN = "com.geomobile.se4500barcode";
    private static final String POWER_OFF = "com.geomobile.se4500barcode.poweroff";

    private Application application;
    private RunningApp app;

    @Before
    public void start() throws Exception {
        application = RuntimeEnvironment.getApplication();
        app = new RunningApp();
    }

    /** The scanner engine's part: its decode broadcast, with the result code that it carries. */
    private void decode(int resultCode, String code) {
        Intent intent = new Intent(DECODE).putExtra("se4500", code);
        // A receiver reads the initial result code of an ordered broadcast as its result code, so
        // this is how RESULT_OK, RESULT_CANCELED or any other value reaches the plugin.
        application.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
    }

    private boolean broadcastSent(String action) {
        // Searches every broadcast sent during the test, not just those since the last check.
        return shadowOf(application).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void scanAnswersThePageWithTheDecodedCode() {
        // A decode from the handheld's trigger before any scan: no page waits for it, and the app goes on.
        app.pluginManager.getPlugin("KT40Scanner");
        decode(Activity.RESULT_OK, "4006381333931");
        // Delivers the queued broadcast at once, so it is handled while no scan is pending.
        shadowOf(Looper.getMainLooper()).idle();

        String id = app.exec("KT40Scanner", "scan", "[]");
        assertTrue(broadcastSent(START_SCAN));

        // No idle is needed here, because result() idles the main looper before reading the queue.
        decode(Activity.RESULT_OK, "4006381333931");

        assertEquals("S01 " + id + " {\"text\":\"4006381333931\",\"cancelled\":false}", app.result(id));
    }

    @Test
    public void closingTheAppPowersTheScannerOffAndUnregisters() {
        app.pluginManager.getPlugin("KT40Scanner");
        assertFalse(shadowOf(application).getReceiversForIntent(new Intent(DECODE)).isEmpty());

        // Drives the activity through pause, stop and destroy, as when the app closes.
        app.controller.pause().stop().destroy();

        assertTrue(broadcastSent(POWER_OFF));
        assertTrue(shadowOf(application).getReceiversForIntent(new Intent(DECODE)).isEmpty());
    }

    @Test
    public void decodesThatAreNotOkAnswerCancelledOrError() {
        String cancelled = app.exec("KT40Scanner", "scan", "[]");
        // A cancelled decode with no code still gives a success status, with empty text and
        // cancelled true.
        decode(Activity.RESULT_CANCELED, null);
        assertEquals("S01 " + cancelled + " {\"text\":\"\",\"cancelled\":true}", app.result(cancelled));

        String failed = app.exec("KT40Scanner", "scan", "[]");
        // A result code other than OK or CANCELED gives the error status, even though a code is
        // present.
        decode(5, "4006381333931");
        assertEquals("F09 " + failed + " sUnexpected error", app.result(failed));
    }

    @Test
    public void anActionOtherThanScanIsRefused() {
        // "stop" is not an action the plugin handles: it gets status F07 and no scan broadcast.
        String id = app.exec("KT40Scanner", "stop", "[]");

        assertEquals("F07 " + id + " sInvalid action", app.result(id));
        assertFalse(broadcastSent(START_SCAN));
    }
}
