/*
 * Stand-in for the host SDK's MobileCore and its event hub, which are not part of this project.
 * One hub thread delivers the events in the order they were dispatched to the listeners registered
 * for their exact type and source, hands a response event to the callback of its request, keeps
 * the modules' shared states and announces each change (type com.adobe.eventType.hub, source
 * com.adobe.eventSource.sharedState, data {stateowner: module}). updateConfiguration merges into
 * the configuration module's shared state ("com.adobe.module.configuration"). trackAction only
 * records its calls, for an app or a test to read with getTrackedActions.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Events flow here as soon as they are dispatched, with no setApplication or start call, unlike
 * the SDK, whose hub waits for MobileCore.start.
 */
public final class MobileCore {
    private static final String TAG = "MobileCore";
    private static final String EVENT_TYPE_HUB = "com.adobe.eventType.hub";
    private static final String EVENT_SOURCE_SHARED_STATE = "com.adobe.eventSource.sharedState";
    private static final String STATE_OWNER = "stateowner";
    private static final String CONFIGURATION_STATE = "com.adobe.module.configuration";

    private static final ExecutorService _hub = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "event-hub");
        thread.setDaemon(true);
        return thread;
    });
    // Touched on the hub thread only.
    private static final List<Object[]> _listeners = new ArrayList<Object[]>();
    private static final Map<Event, AdobeCallback<Event>> _responseCallbacks = new HashMap<Event, AdobeCallback<Event>>();

    private static final Set<Class<?>> _extensionClasses = new HashSet<Class<?>>();
    private static final Map<String, EventData> _sharedStates = new ConcurrentHashMap<String, EventData>();
    private static final Map<String, Object> _configuration = new HashMap<String, Object>();
    private static final List<Map.Entry<String, Map<String, String>>> _trackedActions =
            new CopyOnWriteArrayList<Map.Entry<String, Map<String, String>>>();

    private MobileCore() { }

    /**
     * Instantiates the class on the hub thread with its ExtensionApi. A class already registered
     * is refused with DUPLICATE_NAME.
     */
    public static synchronized boolean registerExtension(final Class<? extends Extension> extensionClass,
                                                         final ExtensionErrorCallback<ExtensionError> errorCallback) {
        // Duplicates are found by class here, so two classes whose getName values match both
        // register; the SDK refuses the second one by its name with DUPLICATE_NAME.
        if (!_extensionClasses.add(extensionClass)) {
            errorCallback.error(ExtensionError.DUPLICATE_NAME);
            return false;
        }

        _hub.execute(() -> {
            try {
                Constructor<? extends Extension> constructor = extensionClass.getDeclaredConstructor(ExtensionApi.class);
                constructor.setAccessible(true);
                Extension extension = constructor.newInstance(new ExtensionApi());
                Log.d(TAG, "Registered extension " + extension.getName() + " " + extension.getVersion());
            } catch (ReflectiveOperationException e) {
                errorCallback.error(ExtensionError.UNEXPECTED_ERROR);
            }
        });
        return true;
    }

    /**
     * The error callback is ignored and true is always returned, even for a null event, which the
     * SDK rejects through the error callback instead.
     */
    public static boolean dispatchEvent(final Event event, final ExtensionErrorCallback<ExtensionError> errorCallback) {
        _hub.execute(() -> deliver(event));
        return true;
    }

    /**
     * The callback hears the response that an extension dispatches for this event.
     */
    public static boolean dispatchEventWithResponseCallback(final Event event, final AdobeCallback<Event> responseCallback,
                                                            final ExtensionErrorCallback<ExtensionError> errorCallback) {
        _hub.execute(() -> {
            _responseCallbacks.put(event, responseCallback);
            deliver(event);
        });
        return true;
    }

    public static boolean dispatchResponseEvent(final Event responseEvent, final Event requestEvent,
                                                final ExtensionErrorCallback<ExtensionError> errorCallback) {
        _hub.execute(() -> {
            AdobeCallback<Event> responseCallback = _responseCallbacks.remove(requestEvent);
            if (responseCallback != null) {
                responseCallback.call(responseEvent);
            }
            deliver(responseEvent);
        });
        return true;
    }

    /**
     * Merged into the configuration so far; a key given with a null value is kept with null.
     */
    public static synchronized void updateConfiguration(final Map<String, Object> configMap) {
        // No configuration request event is dispatched here; this stub writes the configuration
        // shared state itself, where the SDK routes the update through its Configuration
        // extension.
        _configuration.putAll(configMap);
        final EventData state = new EventData(_configuration);
        _hub.execute(() -> {
            _sharedStates.put(CONFIGURATION_STATE, state);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put(STATE_OWNER, CONFIGURATION_STATE);
            deliver(new Event.Builder("Shared state change", EVENT_TYPE_HUB, EVENT_SOURCE_SHARED_STATE).setEventData(data).build());
        });
    }

    public static void trackAction(final String action, final Map<String, String> contextData) {
        _trackedActions.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(action, contextData));
    }

    /**
     * Every trackAction call so far, oldest first: the action and its context data.
     */
    public static List<Map.Entry<String, Map<String, String>>> getTrackedActions() {
        return Collections.unmodifiableList(_trackedActions);
    }

    static void addListener(final String eventType, final String eventSource, final ExtensionListener listener) {
        _listeners.add(new Object[] { eventType, eventSource, listener });
    }

    static EventData getSharedState(final String stateName) {
        return _sharedStates.get(stateName);
    }

    private static void deliver(final Event event) {
        for (Object[] listener : new ArrayList<Object[]>(_listeners)) {
            if (listener[0].equals(event.getType()) && listener[1].equals(event.getSource())) {
                ((ExtensionListener) listener[2]).hear(event);
            }
        }
    }
}
