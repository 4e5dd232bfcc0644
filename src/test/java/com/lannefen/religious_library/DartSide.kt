package com.lannefen.religious_library

import O2.g_2
import O2.m_2
import O2.p_2
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Plays Flutter's Dart side for the tests and the start: launches MainActivity as Android would,
 * then calls the channels it registers over the stand-in messenger.
 */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.c.o
    val events = mutableListOf<Any?>()
    private val sink = g_2 { events.add(it) }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        messenger.send(PREFIX + channel, m_2(method, arguments), reply)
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
class Reply : p_2 {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    var answered = false

    @Suppress("UNCHECKED_CAST")
    val map: Map<String, Any?> get() = value as Map<String, Any?>

    override fun a(result: Any?) {
        answered = true
        value = result
    }

    override fun b(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        answered = true
        error = "$errorCode: $errorMessage"
    }

    override fun c() {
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
