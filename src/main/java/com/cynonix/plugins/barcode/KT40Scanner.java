/*
 * Bridges a JavaScript "scan" action to a barcode scanner that is driven by broadcast intents.
 * execute stores the callback context and, for "scan", scan broadcasts a start intent. initialize
 * registers a receiver for the decode-complete broadcast, which passes the broadcast's result code
 * and intent to onScanResult to resolve the stored callback with text and a cancelled flag.
 * onDestroy broadcasts a power-off intent and unregisters the receiver.
 */
package com.cynonix.plugins.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KT40Scanner extends CordovaPlugin  {

	private static final String TEXT = "text";
	private static final String CANCELLED = "cancelled";
	private static final String SCAN_CODE="se4500";
	public static final int SCAN_REQUEST_CODE = 3;
	private static final String DECODE_INTENT = "com.se4500.onDecodeComplete";
    private static final String START_SCAN_INTENT = "com.geomobile.se4500barcode";
    private static final String CANCEL_SCAN_INTENT = "com.geomobile.se4500barcode.poweroff";
	private static final String SCAN_ACTION = "scan";
	private static final String LOG_TAG =  "KT40Scannner";
	/**
	 * Shared between execute and the decode receiver; null until the first execute, so decodes
	 * arriving earlier are ignored.
	 */
	private CallbackContext callbackContext;

	private BroadcastReceiver receiver;


    /**
     * args is not read; the result arrives later through the decode receiver, so nothing is
     * resolved here.
     */
    public void scan(JSONArray args)
    {
		Log.i(LOG_TAG, "Scan Action");
        Intent intent = new Intent();
        intent.setAction(START_SCAN_INTENT);
        cordova.getActivity().sendBroadcast(intent, null);
        
		Log.i(LOG_TAG, "Scan Action Complete");
    }


	private void onScanResult(int resultCode, Intent intent) {
		Log.i(LOG_TAG, "Received Scan Decode");

		if (resultCode == Activity.RESULT_OK) {
			Log.i(LOG_TAG, "Result is ok");

			JSONObject obj = new JSONObject();
			try {
				// A missing extra gives null, and putting null under TEXT leaves the result
				// without a text key.
				String scan_resultString=intent.getStringExtra(SCAN_CODE);
				Log.i(LOG_TAG, "Code=" + scan_resultString);
				obj.put(TEXT, scan_resultString);
				
				
				obj.put(CANCELLED, false);
			} catch (JSONException e) {
				Log.d(LOG_TAG, "This should never happen");
			} catch (Exception e) {
				Log.d(LOG_TAG, "Cannot Determine Scan Result " + e.getMessage());
				this.callbackContext.error("Cannot Determine Scan Result " + e.getMessage());
				return;
			}
			// Reached also after a JSONException, which is only logged, so the object is sent as
			// far as it was filled.
			this.callbackContext.success(obj);
			
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.i(LOG_TAG, "Result is cancelled");
			JSONObject obj = new JSONObject();
			try {
				
				obj.put(TEXT, "");
				obj.put(CANCELLED, true);
			} catch (JSONException e) {
				Log.d(LOG_TAG, "This should never happen");
			} catch (Exception e) {
				Log.d(LOG_TAG, "Cannot Determine Scan Result Cancelled " + e.getMessage());
				this.callbackContext.error("Cannot Determine Scan Result Cancelled " + e.getMessage());
				return;
			}
			this.callbackContext.success(obj);
			
		} else {
			// Any result code other than OK or CANCELED becomes an error callback.
			this.callbackContext.error("Unexpected error");
		}
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only logs; the request code is not checked and no callback is resolved, and each lookup
		// has its own catch so one failure does not skip the other.
		super.onActivityResult(requestCode, resultCode, intent);
    	Log.i(LOG_TAG,"Activity Result Received " + requestCode);
    	Log.i(LOG_TAG,"Activity Result Code " + resultCode);
        try {
        	Log.i(LOG_TAG,"Activity Result Action " + intent.getAction());
           
        } catch (Exception exc) {
        	Log.e(LOG_TAG, "Unable to get Action", exc);
        }
        try {
        	Log.i(LOG_TAG,"Activity Scan " + intent.getStringExtra(SCAN_CODE));
           
         } catch (Exception exc) {
         	Log.e(LOG_TAG, "Unable to get Code", exc);
         }
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stored for every action, including unknown ones, so a later decode resolves only the
		// newest callback.
		this.callbackContext = callbackContext;
    	boolean result = false;
    	Log.i(LOG_TAG,"Plugin Action " + action);
        if (action.equals(SCAN_ACTION)) {
            scan(args);
        	result = true;
        }
    	// Returning false for any other action lets Cordova report it as an invalid action.
    	return result;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		//Code to handle intial setup
		Log.i(LOG_TAG,"initialize");
		String result;

		// Read from Java system properties with "true" as default; the value is only logged.
		result = System.getProperty("persist.sys.keyreport","true");
		
		Log.i(LOG_TAG,"persist value " + result);


		IntentFilter filter = new IntentFilter();
		filter.addAction(DECODE_INTENT);
		
		
        // Reuses an existing receiver object, but the registration below runs on every call.
        if (receiver == null) {
        	Log.i(LOG_TAG,"Register Receiver");
        	receiver = new BroadcastReceiver() {
            	@Override
            	public void onReceive(Context context, Intent intent) {
            		Log.i(LOG_TAG,"Decode Action Received");
            		String action = intent.getAction();
            		if(action.equals(DECODE_INTENT) && callbackContext != null){
            			// getResultCode supplies the broadcast's result code, which picks the
            			// branch in onScanResult.
            			onScanResult(getResultCode(), intent);
            		}
            	}
        	};
        }
        webView.getContext().registerReceiver(receiver, filter);
        Log.i(LOG_TAG,"Register Receiver Complete");
	}

	/**
	 * Override On destroy
	 */
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"Plugin onDestroy");
		Intent intent=new Intent();
		intent.setAction(CANCEL_SCAN_INTENT);
		Log.i(LOG_TAG,"About to send poweroff");
		// The scanner is told to power off before the receiver is removed.
		cordova.getActivity().sendBroadcast(intent);
		Log.i(LOG_TAG,"power off Complete");
		if (receiver != null) {
			Log.i(LOG_TAG,"deregister receiver");
            try {
                webView.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error unregistering scan receiver: " + e.getMessage(), e);
            } finally {
                // Cleared in finally so the field is reset even when unregistering throws.
                receiver = null;
            }
        }
		super.onDestroy();
	}
}
