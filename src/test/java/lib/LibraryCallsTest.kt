/*
 * Exercises library helpers directly, under Robolectric so the Android SQLite classes run: header
 * parsing, statement binding, closing with error handling and JSON writing. Each test builds its
 * own inputs in memory (an okio Buffer, an in-memory database, a lambda Closeable), so the tests
 * share no state and can run in any order.
 */
package lib

import android.database.sqlite.SQLiteDatabase
import db.HeaderReader
import db.bind.SqlStatement
import io.IoCloser
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import json.GsonUtils
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public calls that no channel reaches. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {

    @Test
    fun headerReaderReadsUntilBlankLineWithinItsBudget() {
        // Parsing stops at the empty line, so "body" is never read as a header.
        val headers = HeaderReader(Buffer().writeUtf8("A: 1\r\nB: two\r\n\r\nbody")).readHeaders()
        assertEquals("1", headers["A"])
        assertEquals("two", headers["B"])
        try {
            // Each line fits the 256 KB budget; together they do not.
            val line = "X: " + "y".repeat(100 * 1024) + "\r\n"
            // Each line is 3 + 102400 + 2 = 102405 bytes, so three lines come to 307215, above
            // 262144; the reader must give up with EOFException rather than return a map.
            HeaderReader(Buffer().writeUtf8(line + line + line + "\r\n")).readHeaders()
            fail("headers past the budget must throw")
        } catch (expected: EOFException) {
        }
    }

    @Test
    fun sqlStatementBindsEachTypeAndRejectsOthers() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (a, b, c, d, e)")
        val insert = db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)")
        // The inner list goes to column a as a blob, one byte per int kept to its low 8 bits: 1,
        // 255 and 256 become 1, -1 and 0. The Boolean true binds as the integer 1.
        SqlStatement("", listOf<Any?>(listOf(1, 255, 256), true, 7, 2.5, null)).bindTo(insert)
        insert.executeInsert()
        db.rawQuery("SELECT a, b, c, d, e FROM t", null).use { c ->
            c.moveToFirst()
            assertArrayEquals(byteArrayOf(1, -1, 0), c.getBlob(0))
            assertEquals(1L, c.getLong(1))
            assertEquals(7L, c.getLong(2))
            assertEquals(2.5, c.getDouble(3), 0.0)
            assertTrue(c.isNull(4))
        }
        // Index 0 is a supported String, and the plain Any() at index 1 must be rejected; the
        // message names that index.
        try {
            SqlStatement("", listOf<Any?>("ok", Any())).bindTo(insert)
            fail("an unsupported type must throw")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("from index 1"))
        }
        // Equality compares the SQL text and the argument lists, nulls included.
        assertEquals(SqlStatement("s", listOf<Any?>(null, 1)), SqlStatement("s", listOf<Any?>(null, 1)))
        assertNotEquals(SqlStatement("s", listOf<Any?>(null)), SqlStatement("s", listOf<Any?>(1)))
    }

    @Test
    fun closeQuietlyRethrowsOrAttachesTheCloseError() {
        val closeError = IOException("close")
        val failing = Closeable { throw closeError }
        try {
            // With no primary failure (null), the close error itself propagates as the same
            // instance.
            IoCloser.closeQuietly(failing, null)
            fail("without a primary failure the close error is thrown")
        } catch (e: IOException) {
            assertSame(closeError, e)
        }
        val primary = IllegalStateException("primary")
        // With a primary failure, the close error is attached to it as a suppressed exception and
        // nothing is thrown.
        IoCloser.closeQuietly(failing, primary)
        assertSame(closeError, primary.suppressed.single())
    }

    @Test
    fun gsonWritesJson() {
        // A LinkedHashMap keeps insertion order, so the expected key order of "a" then "b" holds.
        assertEquals("{\"a\":1,\"b\":[true]}", GsonUtils.toJson(linkedMapOf("a" to 1, "b" to listOf(true))))
    }
}
