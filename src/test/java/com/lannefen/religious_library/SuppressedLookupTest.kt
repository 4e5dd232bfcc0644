/*
 * Asserts that c3.a_2.a is the Method object for Throwable.addSuppressed(Throwable).
 */
package com.lannefen.religious_library

import org.junit.Assert.assertEquals
import org.junit.Test

class SuppressedLookupTest {
    @Test
    fun findsThrowableAddSuppressed() {
        assertEquals(Throwable::class.java.getMethod("addSuppressed", Throwable::class.java), c3.a_2.a)
    }
}
