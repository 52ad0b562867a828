package ad.lifecycle

import android.app.AlertDialog
import android.content.Intent
import com.example.magic_app.start.DartSide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.ApiServer

/** checkUpdate on magic_app/native against the server stand-in (the app's version code is 1). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val dart = DartSide(System.out)
    private lateinit var server: ApiServer

    @Before
    fun launch() {
        dart.launch()
    }

    @After
    fun stop() {
        if (::server.isInitialized) server.stop()
        System.clearProperty(ApiServer.ANSWERS)
    }

    /** Starts the server answering /app/update with a version of the given code. */
    private fun serve(versionCode: Int) {
        val answers = File.createTempFile("answers", ".json")
        answers.writeText(
            """{"/app/update": {"code": 0, "msg": "", "data": {"versionCode": $versionCode, "versionName": "1.1.0",
               "notes": "Faster ads", "downloadUrl": "http://127.0.0.1:9/magic_app.apk"}}}""",
        )
        System.setProperty(ApiServer.ANSWERS, answers.path)
        server = ApiServer(0)
    }

    private fun checkUpdate(url: String, params: Map<String, String> = emptyMap()) {
        assertEquals("reply", dart.call("magic_app/native", "checkUpdate", mapOf("url" to url, "params" to params)).kind)
    }

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            dart.waitMs(50)
        }
    }

    @Test
    fun newerVersionShowsDialogThatOpensDownload() {
        serve(2)
        checkUpdate(server.url() + "/app/update")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).title.contains("1.1.0"))
        assertEquals("Faster ads", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dart.settle()
        val opened = dart.lines.last()
        assertEquals(listOf("intent", Intent.ACTION_VIEW, "http://127.0.0.1:9/magic_app.apk"), listOf(opened.kind, opened.name, opened.value))
    }

    @Test
    fun closedPortReachesFailureCallback() {
        val port = ServerSocket(0).use { it.localPort }
        val err = ByteArrayOutputStream()
        val old = System.err
        System.setErr(PrintStream(err, true))
        try {
            checkUpdate("http://127.0.0.1:$port/app/update")
            waitFor { err.toString().contains("update check failed") }
        } finally {
            System.setErr(old)
        }
        assertTrue(err.toString(), err.toString().contains("update check failed: http://127.0.0.1:$port/app/update"))
    }

    @Test
    fun serverSeesTrimmedParamsWithVersionCode() {
        serve(1)
        checkUpdate(server.url() + "/app/update", mapOf("channel" to "official", "uid" to " 42 ", "note" to "  "))
        waitFor { server.received("/app/update").isNotEmpty() }
        val sent = server.received("/app/update").single()
        assertEquals("POST", sent.method)
        assertEquals(setOf("versionCode=1", "channel=official", "uid=42"), sent.body.split("&").toSet())
    }
}
