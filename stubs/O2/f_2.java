package O2;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Flutter's binary messenger, in-process and without a codec: method and event
 * channels register their handlers under their names, and the host side (the start and the tests,
 * in the Dart side's place) sends calls to a named channel and listens to or cancels a named event
 * channel.
 */
public final class f_2 {
    private final Map<String, o_2> methodHandlers = new HashMap<>();
    private final Map<String, i_2> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, o_2 handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, i_2 handler) {
        streamHandlers.put(channel, handler);
    }

    /** Hands the call to the channel's handler; a channel with none answers "not implemented". */
    public void send(String channel, m_2 call, p_2 result) {
        o_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            result.c();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Starts the named event stream; false when no channel of that name is registered. */
    public boolean listen(String channel, Object arguments, g_2 events) {
        i_2 handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
        return handler != null;
    }

    public boolean cancel(String channel, Object arguments) {
        i_2 handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
        return handler != null;
    }
}
