package O2;

import java.util.Map;

/**
 * Plain stand-in for Flutter's method call: a is the method name, b its arguments (a Map, as
 * Flutter's codec hands a JSON-like object, or null).
 */
public final class m_2 {
    public final String a;
    public final Object b;

    public m_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** One argument by key, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b instanceof Map ? (T) ((Map<String, Object>) b).get(key) : null;
    }
}
