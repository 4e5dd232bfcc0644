package io.flutter.plugin.common;

import java.util.Map;

/**
 * Plain stand-in for Flutter's method call: the method name and its arguments (a Map, as Flutter's
 * codec hands a JSON-like object, or null).
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument by key, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments: null here, Flutter throws.
        return arguments instanceof Map ? (T) ((Map<String, Object>) arguments).get(key) : null;
    }
}
