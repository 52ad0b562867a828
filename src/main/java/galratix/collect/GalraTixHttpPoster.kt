/*
 * Posts a JSON body to a path under an API base read from the Flutter shared preferences, with
 * bearer token, tenant, device and package headers. A post counts as delivered only when the HTTP
 * status is successful and the body passes a per-path business check. A missing token, an
 * exception or a rejection all return false without throwing.
 */
package galratix.collect

import ad.lifecycle.AndroidIdReader
import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 素材与来源日志共用的 HTTP 投递（复用 FlutterSharedPreferences 鉴权）。
 */
object GalraTixHttpPoster {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun postJson(
        context: Context,
        jsonBody: String,
        path: String = "/wealth/ad-material/upload",
    ): Boolean {
        // A missing or blank token skips the request entirely, so nothing is sent until the
        // Flutter side has stored a token.
        val token = readAuthToken(context)?.trim().orEmpty()
        if (token.isEmpty()) {
            Log.w("GalraTix-Http", "post skip: access token empty")
            return false
        }
        // Trailing slashes on the base are removed so that joining it with a path that starts with
        // a slash gives a single separator.
        val url = readApiBase(context).trimEnd('/') + path
        val tenantId = readTenantId(context)
        // A null Android ID is sent as an empty deviceId header; the header is never omitted.
        val androidId = AndroidIdReader.getAndroidId(context) ?: ""
        return try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .addHeader("tenant-id", tenantId)
                .addHeader("deviceId", androidId)
                .addHeader("appPackage", context.packageName)
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // execute is synchronous and blocks the caller until a response or a timeout; use
            // closes the response after the body is read.
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                val accepted = resp.isSuccessful && isAcceptedResponse(body, path)
                if (accepted) {
                    Log.i("GalraTix-Http", "post ok path=$path code=${resp.code}")
                } else {
                    Log.w(
                        "GalraTix-Http",
                        "post failed path=$path code=${resp.code} body=${body.take(200)}",
                    )
                }
                accepted
            }
        } catch (e: Exception) {
            Log.w(
                "GalraTix-Http",
                "post exception path=$path ${e.javaClass.simpleName}: ${e.message}",
            )
            false
        }
    }

    /** 业务层成功判定：body 为空，或 code 为 0 且 data 满足该路径的要求 */
    private fun isAcceptedResponse(body: String, path: String): Boolean {
        if (body.isBlank()) return true
        return try {
            val json = JSONObject(body)
            // A code field other than 0 fails the post; a body without any code field goes on to
            // the path check.
            if (json.has("code") && json.optInt("code", -1) != 0) {
                return false
            }
            when {
                path.contains("ad-material") -> {
                    val data = json.optJSONObject("data")
                    // A missing data object passes; otherwise acceptedCount must be positive and
                    // defaults to 1 when absent, so {"code":0,"data":{}} is accepted while
                    // acceptedCount 0 is not.
                    data == null || data.optInt("acceptedCount", 1) > 0
                }
                path.contains("source-event-log") -> {
                    val data = json.opt("data")
                    // Numeric data must be above 0, so data 0 fails; non-numeric or absent data
                    // passes.
                    if (data is Number) data.toInt() > 0 else true
                }
                else -> true
            }
        } catch (_: Exception) {
            // A body that does not parse as a JSON object counts as accepted.
            true
        }
    }

    private fun readAuthToken(context: Context): String? =
        context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        ).getString("flutter.magic_auth_token", null)

    private fun readApiBase(context: Context): String {
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        )
        val base = prefs.getString("flutter.magic_api_base", null)?.trim()
        // Falls back to the built-in base when the stored value is absent or blank.
        return if (base.isNullOrEmpty()) "https://api.example/app-api" else base.trimEnd('/')
    }

    private fun readTenantId(context: Context): String {
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        )
        val tenant = prefs.getString("flutter.magic_tenant_id", null)?.trim()
        // Same fallback rule for the tenant header.
        return if (tenant.isNullOrEmpty()) "100003" else tenant
    }
}
