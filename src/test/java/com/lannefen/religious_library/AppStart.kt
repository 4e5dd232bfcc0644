package com.lannefen.religious_library

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (not a test; a plain test run skips it): launches the app under Robolectric, then reads
 * the calls file named by -Dcalls, one call a line: channel (without the package prefix), method,
 * and an optional JSON object of arguments; `listen` and `cancel` act on an event channel. Each
 * reply and each event is printed as it arrives.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val dart = DartSide()
        var printedEvents = 0
        // Without -Dcalls the property is null and File throws.
        File(System.getProperty("calls")).forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            // A limit of 3 keeps the JSON arguments whole when they contain spaces.
            val parts = line.split(Regex("\\s+"), limit = 3)
            @Suppress("UNCHECKED_CAST")
            val arguments = parts.getOrNull(2)?.let { dartValue(JSONObject(it)) } as Map<String, Any?>?
            val reply = when (parts[1]) {
                "listen" -> if (dart.listen(parts[0], arguments)) "listening" else "not implemented"
                "cancel" -> if (dart.cancel(parts[0], arguments)) "cancelled" else "not implemented"
                else -> dart.call(parts[0], parts[1], arguments)
            }
            // A line needs a channel and a method; one word alone throws.
            println("${parts[0]} ${parts[1]} -> $reply")
            // Prints only the events added since the previous line.
            while (printedEvents < dart.events.size) println("  event: ${dart.events[printedEvents++]}")
        }
    }

    /** JSON objects and arrays become Map and List, as Flutter's codec hands them. */
    private fun dartValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dartValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dartValue(value.get(it)) }
        // JSONObject.NULL becomes Kotlin null, as Dart's null arrives.
        JSONObject.NULL -> null
        else -> value
    }
}
