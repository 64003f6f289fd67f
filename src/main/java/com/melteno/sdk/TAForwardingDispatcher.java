/*
 * Fans SDK tracking and profile operations out to registered TAForwardingListener instances.
 * Listeners live in a static CopyOnWriteArrayList, so registering or removing one during a
 * dispatch does not disturb the loop in progress. Each public dispatch method wraps one listener
 * callback in a ListenerCall and passes it to dispatch. dispatch calls every listener in
 * registration order and swallows any Exception. JSON and array payloads are copied separately for
 * each listener, so one listener changing its copy affects neither the caller nor other listeners.
 */
package com.melteno.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TAForwardingDispatcher {

    private static final List<TAForwardingListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TAForwardingDispatcher() {
    }

    /**
     * Registering a listener that is already present (by equals) is ignored, so it still receives
     * each dispatch once.
     */
    static void addForwardingListener(TAForwardingListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    static void removeForwardingListener(TAForwardingListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Because the list is static, clearing it affects every later dispatch in the process.
     */
    static void clearForwardingListenersForTesting() {
        LISTENERS.clear();
    }

    public static void dispatchTrack(final String eventName, final org.json.JSONObject properties) {
        // A null properties object is forwarded as null. Without this branch, cloneJson would
        // throw on properties.toString(), dispatch would swallow it, and no listener would see the
        // event.
        if (properties == null) {
            dispatch(new ListenerCall() {
                @Override
                public void call(TAForwardingListener listener) {
                    listener.onTrack(eventName, null);
                }
            });
            return;
        }
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onTrack(eventName, cloneJson(properties));
            }
        });
    }

    /**
     * There is no null branch here: a null properties makes cloneJson throw, and the callback is
     * skipped for every listener. The same applies to the other JSON dispatch methods.
     */
    public static void dispatchSetSuperProperties(final org.json.JSONObject properties) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onSetSuperProperties(cloneJson(properties));
            }
        });
    }

    /**
     * Called with no arguments, listeners receive an empty array; a null array makes clone throw,
     * so the callback is skipped.
     */
    public static void dispatchUnsetSuperProperties(final String... propertyNames) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUnsetSuperProperties(cloneArray(propertyNames));
            }
        });
    }

    public static void dispatchClearSuperProperties() {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onClearSuperProperties();
            }
        });
    }

    public static void dispatchUserSet(final org.json.JSONObject properties) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserSet(cloneJson(properties));
            }
        });
    }

    public static void dispatchUserSetOnce(final org.json.JSONObject properties) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserSetOnce(cloneJson(properties));
            }
        });
    }

    public static void dispatchUserAdd(final org.json.JSONObject properties) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserAdd(cloneJson(properties));
            }
        });
    }

    public static void dispatchUserAppend(final org.json.JSONObject properties) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserAppend(cloneJson(properties));
            }
        });
    }

    public static void dispatchUserUnset(final String... propertyNames) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserUnset(cloneArray(propertyNames));
            }
        });
    }

    public static void dispatchUserDelete() {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onUserDelete();
            }
        });
    }

    public static void dispatchLogin(final String distinctId) {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onLogin(distinctId);
            }
        });
    }

    public static void dispatchLogout() {
        dispatch(new ListenerCall() {
            @Override
            public void call(TAForwardingListener listener) {
                listener.onLogout();
            }
        });
    }

    /**
     * Iterates a snapshot of the list. Catching Exception (but not Error) keeps one failing
     * listener from blocking the ones after it.
     */
    private static void dispatch(ListenerCall call) {
        for (TAForwardingListener listener : LISTENERS) {
            try {
                call.call(listener);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deep copy by serialising to a string and reparsing. If reparsing throws JSONException, the
     * listener gets an empty object instead.
     */
    private static org.json.JSONObject cloneJson(org.json.JSONObject properties) {
        try {
            return new org.json.JSONObject(properties.toString());
        } catch (org.json.JSONException ex) {
            return new org.json.JSONObject();
        }
    }

    /**
     * Shallow copy. The elements are immutable Strings, so the copy cannot be changed through the
     * caller's array.
     */
    private static String[] cloneArray(String[] values) {
        return values.clone();
    }

    /**
     * Single-method callback that lets dispatch apply the same loop and exception handling to
     * every listener method.
     */
    private interface ListenerCall {
        void call(TAForwardingListener listener);
    }
}
