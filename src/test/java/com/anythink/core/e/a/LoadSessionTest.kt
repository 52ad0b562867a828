package com.anythink.core.e.a

import android.os.Looper
import com.anythink.core.common.l.p_2
import com.anythink.core.common.l.s_2
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The AnyThink load session (a_2) with its two timeouts, subclassed as the SDK does, on the SDK's timer. */
@RunWith(RobolectricTestRunner::class)
class LoadSessionTest {
    private val log = mutableListOf<String>()

    private inner class Session : a_2(true, s_2()) {
        override fun d() = 100L
        override fun e() = 250L
        override fun c() = true
        override fun b(type: Int, data: Any?) { log += "b $type $data" }
        override fun f() { log += "f" }
        override fun a(added: Boolean, type: Int) { log += "a $added $type" }
        override fun a(type: Int, event: p_2) { log += "armed $type" }
    }

    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun withNothingArrivingTheFirstTimeoutArmsTheSecondWhoseExpiryEndsTheSessionOnce() {
        Session().g()
        runFor(100)
        assertEquals(listOf("armed 0", "armed 1"), log)
        runFor(250)
        runFor(1000)
        assertEquals(listOf("armed 0", "armed 1", "f"), log)
    }

    @Test
    fun successAfterAnotherResultCancelsTheFirstTimeoutAndIsReportedOnce() {
        val session = Session()
        session.g()
        session.a(1, "x")
        session.a(0, "win")
        runFor(1000)
        assertEquals(listOf("armed 0", "a true 1", "a true 0", "b 0 win"), log)
    }
}
