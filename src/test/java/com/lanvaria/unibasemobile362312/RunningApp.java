package com.lanvaria.unibasemobile362312;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started under Robolectric, seen from its page: bridge calls into its PluginManager,
 * and the results that Cordova queues for the page.
 */
public class RunningApp {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final CordovaWebView appView;
    public final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    private final Map<String, String> results = new HashMap<>();
    private int calls;

    public RunningApp() throws Exception {
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(controller.get());
        pluginManager = appView.getPluginManager();
        queue = (NativeToJsMessageQueue) field(SystemWebViewEngine.class, "nativeToJsMessageQueue").get(appView.getEngine());
        // As cordova.js does at start: with no bridge mode, results are dropped.
        queue.setBridgeMode(0);
    }

    /** The page's bridge call; returns its callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++calls);
        pluginManager.exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /**
     * What the page got for callbackId, as Cordova encodes it: status ("S01" success, "F09" error,
     * "F07" invalid action), the callback id, the payload ('s' before a string); null if nothing.
     */
    public String result(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        String encoded = queue.popAndEncode(false);
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, end);
            results.put(message.split(" ")[1], message);
            encoded = encoded.substring(end);
        }
        return results.remove(callbackId);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
