package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Flutter's binary messenger, in-process and without a codec: method and event
 * channels register their handlers under their names, and the host side (the start and the tests,
 * in the Dart side's place) sends calls to a named channel and listens to or cancels a named event
 * channel.
 */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Hands the call to the channel's handler; a channel with none answers "not implemented". */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs synchronously on the caller's thread, unlike Flutter, which posts to the
            // platform thread.
            handler.onMethodCall(call, result);
        }
    }

    /** Starts the named event stream; false when no channel of that name is registered. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
        return handler != null;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
        return handler != null;
    }
}
