package com.adobe.primetime.va.plugins.nielsen;

import android.content.Context;

import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeNielsenAPI implements IAppNotifier {
    private static AdobeNielsenAPI _instance = null;
    private static AppSdk _nielsenAppSDK = null;
    private static IAppNotifier _nielsenAppNotifier = null;
    private static Map<String, Object> _appInfo = null;
    private static Context _context = null;

    /**
     * Configures the shared Nielsen Application SDK with the given information.
     *
     * @param appInfo map of application information, passed to the SDK as a JSON string.
     */
    public static void configure(Context context, Map<String, Object> appInfo) {
        if ( appInfo == null ) {
            throw new IllegalArgumentException("Player reference cannot be null.");
        }
            _appInfo = appInfo;
            _context = context;
            // Convert to String
            String _appInfoString = buildJSONString(_appInfo);
            // Every configure call replaces the previous SDK; its events all reach the one shared
            // instance, which relays them to the notifier set through setNielsenAppNotifier.
            _nielsenAppSDK = new AppSdk(context, _appInfoString, getInstance());
    }

    /**
     * Generate an opt-out URL to open in browser.
     *
     * @return the opt-out URL, or null if the SDK is not configured
     */
    public static String optOutUrlString() {
        // Does not check isValid, so any configured SDK is asked.
        if ( _nielsenAppSDK != null ) {
            return _nielsenAppSDK.userOptOutURLString();
        } else { return null; }
    }

    /**
     * Passes the user's opt-out response to the SDK.
     *
     * @param userOptOut opt-out response
     * @return true if the SDK was valid and received the response, false otherwise
     */
    public static Boolean userOptOut(String userOptOut) {
        // Returns false without calling the SDK when it is unconfigured or reports itself invalid.
        if ( _nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
            _nielsenAppSDK.userOptOut(userOptOut);
            return true;
        } else { return false; }
    }

    /**
     * Sets the global state of the app measurement.
     *
     * @param disabled whether app measurement should be disabled
     */
    public static void disable(Boolean disabled) {
        // Ignored without notice when the SDK is unconfigured or invalid.
        if ( _nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
            _nielsenAppSDK.appDisableApi(disabled);
        }
    }

    /**
     * Returns a reference to the Nielsen App SDK
     *
     */
    static AppSdk getNielsenAppSDK() {
        return _nielsenAppSDK;
    }

    /**
     * Returns a new Nielsen App SDK for the context and app information given to configure, or
     * null if configure has not run. Its events reach the same notifier as the shared SDK's.
     *
     */
    static AppSdk createNielsenAppSDKInstance() {
        if ( _appInfo == null ) { return null; }
        return new AppSdk(_context, buildJSONString(_appInfo), getInstance());
    }

    /**
     * Returns the app information used to configure the Nielsen App SDK
     *
     */
    static Map<String, Object> getNielsenAppInfo() { return _appInfo; }

    /**
     * Returns the singleton for the nielsen plugin
     *
     */
    private static AdobeNielsenAPI getInstance() {
        if ( _instance == null ) {
            _instance = new AdobeNielsenAPI();
        }
        return _instance;
    }

    static void setNielsenAppNotifier(IAppNotifier nielsenAppNotifier) {
        _nielsenAppNotifier = nielsenAppNotifier;
    }

    /**
     * Builds a JSON string from the given map, or null if the map is null or empty
     *
     */
    static String buildJSONString(Map<String, Object> object) {
        if ( object == null ) { return null; }
        Set<String> keys = object.keySet();
        JSONObject jsonObject = new JSONObject();
        for ( String key : keys ) {
            // A key whose value the JSON object rejects is skipped; the remaining keys are still
            // added.
            try {
                jsonObject.put(key, object.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty map, or one where every put failed, yields null, so configure then hands the
        // SDK a null string.
        if ( jsonObject.length() > 0 ) {
            return jsonObject.toString();
        } else {
            return null;
        }
    }

    @Override
    public void onAppSdkEvent(long timeStamp, int eventCode, String message) {
        // Events arriving before a notifier is set are dropped, not queued.
        if ( _nielsenAppNotifier != null ) {
            _nielsenAppNotifier.onAppSdkEvent(timeStamp, eventCode, message);
        }
    }
}
