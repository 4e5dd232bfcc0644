package com.lannefen.religious_library

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Plays Flutter's Dart side for the tests and the start: launches MainActivity as Android would,
 * then calls the channels it registers over the stand-in messenger.
 */
class DartSide {
    /**
     * setup() takes the activity through create, start and resume, as a real launch would.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val events = mutableListOf<Any?>()
    /**
     * Every listened channel shares this one list, so events from different channels interleave.
     */
    private val sink = EventChannel.EventSink { events.add(it) }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        messenger.send(PREFIX + channel, MethodCall(method, arguments), reply)
        // Idling the main looper delivers replies posted back to it; a call answered later, as a
        // permission request is, stays pending.
        ShadowLooper.idleMainLooper()
        return reply
    }

    fun listen(channel: String, arguments: Any? = null) = messenger.listen(PREFIX + channel, arguments, sink)

    fun cancel(channel: String, arguments: Any? = null) = messenger.cancel(PREFIX + channel, arguments)

    companion object {
        const val PREFIX = "com.lannefen.religious_library/"
    }
}

/** What a method call answered; a call still waiting for its answer reads as pending. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    var answered = false

    /**
     * Reading map when the value is null or not a map throws.
     */
    @Suppress("UNCHECKED_CAST")
    val map: Map<String, Any?> get() = value as Map<String, Any?>

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        answered = true
        error = "$errorCode: $errorMessage"
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    override fun toString() = when {
        !answered -> "pending"
        notImplemented -> "not implemented"
        error != null -> "error $error"
        else -> value.toString()
    }
}
