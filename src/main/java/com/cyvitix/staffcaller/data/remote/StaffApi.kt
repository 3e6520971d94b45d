/*
 * Wraps the staff app's calls to one JSON server: each method blocks on a shared OkHttp client and
 * parses the reply into a JSONObject. Most requests go through req, which adds whatever device
 * UUID, device key and bearer token SecureStore holds at that moment. Login runs as three steps,
 * credentials, face and complete, and only complete stores an access token and staff details.
 * registerDevice, deviceStatus, complete and logout write back into SecureStore, so later requests
 * send different headers.
 */
package com.cyvitix.staffcaller.data.remote

import com.cyvitix.staffcaller.data.local.SecureStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Staff-app API client: device registration, staff login, caller lookup,
 * call-event sync and logout.
 */
class StaffApi(private val store: SecureStore) {

    /**
     * One client is built per StaffApi and reused for every call; connecting waits up to 20 s and
     * reading up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes are trimmed so that appending a path that starts with "/" never gives "//".
     * The system property staffcaller.api points the client at another server.
     */
    private fun base(): String = System.getProperty("staffcaller.api", "https://api.example").trimEnd('/')

    /**
     * A header is added only when the store holds a value for it, so no device headers go out
     * before registration and no Authorization header goes out before complete. The values are
     * read again on every call.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(base() + path)
        store.deviceUuid?.let { b.header("X-Device-UUID", it) }
        store.deviceKey?.let { b.header("X-Device-Key", it) }
        store.accessToken?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * The HTTP status is not checked; callers read success from the body. An empty or non-JSON
     * body makes JSONObject throw JSONException, which reaches the caller.
     */
    private fun ok(body: String): JSONObject = JSONObject(body)

    // --- device registration (sent without device/auth headers) ---
    fun registerDevice(uuid: String?, model: String, brand: String,
                       sdk: Int, appVersion: String): JSONObject {
        // A null uuid leaves device_uuid out of the payload, since JSONObject.put with a null
        // value removes the key.
        val payload = JSONObject()
            .put("device_uuid", uuid)
            .put("model", model)
            .put("brand", brand)
            .put("android_sdk", sdk)
            .put("app_version", appVersion)
        val r = Request.Builder().url(base() + "/api/v1/devices/register")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(r).execute().use { resp ->
            val o = ok(resp.body?.string().orEmpty())
            // Nothing is stored unless success is true. getString throws if device_uuid or
            // device_key is absent, while a missing status becomes an empty string.
            if (o.optBoolean("success")) {
                store.deviceUuid = o.getString("device_uuid")
                store.deviceKey = o.getString("device_key")
                store.deviceStatus = o.optString("status")
            }
            return o
        }
    }

    fun deviceStatus(): JSONObject {
        val r = req("/api/v1/devices/status").get().build()
        client.newCall(r).execute().use { resp ->
            val o = ok(resp.body?.string().orEmpty())
            // The stored status is overwritten on every parsed reply, whether it succeeded or not,
            // and becomes empty when the reply has no status.
            store.deviceStatus = o.optString("status")
            return o
        }
    }

    // --- step 1: credentials ---
    fun credentials(email: String, password: String): JSONObject {
        val payload = JSONObject().put("email", email).put("password", password)
        val r = req("/api/v1/auth/credentials")
            .post(payload.toString().toRequestBody(json)).build()
        // use closes the response after the body is read, even when parsing throws.
        client.newCall(r).execute().use { return ok(it.body?.string().orEmpty()) }
    }

    // --- step 2: face ---
    fun face(pendingToken: String, selfieDataUrl: String): JSONObject {
        val payload = JSONObject().put("pending_token", pendingToken).put("selfie", selfieDataUrl)
        val r = req("/api/v1/auth/face")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(r).execute().use { return ok(it.body?.string().orEmpty()) }
    }

    // --- step 3: location ---
    fun complete(faceToken: String, lat: Double, lng: Double, accuracy: Float?): JSONObject {
        val payload = JSONObject().put("face_token", faceToken).put("lat", lat).put("lng", lng)
        // accuracy_m is sent only when it is known; the Float is widened to a Double first.
        if (accuracy != null) payload.put("accuracy_m", accuracy.toDouble())
        val r = req("/api/v1/auth/complete")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(r).execute().use { resp ->
            val o = ok(resp.body?.string().orEmpty())
            if (o.optBoolean("success")) {
                store.accessToken = o.getString("access_token")
                // A missing user object leaves staffName null and staffId 0; a user without an id
                // also gives 0.
                val u = o.optJSONObject("user")
                store.staffName = u?.optString("full_name")
                store.staffId = u?.optLong("id") ?: 0L
            }
            return o
        }
    }

    // --- call lookup ---
    fun lookupMobile(mobile: String): JSONObject {
        // The number is URL-encoded so that a plus sign and spaces survive, e.g. "+44 1" becomes
        // "%2B44+1".
        val r = req("/api/v1/lookup/mobile?m=" + URLEncoder.encode(mobile, "UTF-8")).get().build()
        client.newCall(r).execute().use { return ok(it.body?.string().orEmpty()) }
    }

    // --- call event sync ---
    fun syncEvents(events: org.json.JSONArray): JSONObject {
        // The events array is posted unchanged, and the reply is returned without touching the
        // store.
        val payload = JSONObject().put("events", events)
        val r = req("/api/v1/calls/events")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(r).execute().use { return ok(it.body?.string().orEmpty()) }
    }

    // --- logout + report ---
    fun logout(report: JSONObject?): JSONObject {
        val payload = JSONObject()
        // With no report the body is an empty JSON object.
        if (report != null) payload.put("report", report)
        val r = req("/api/v1/auth/logout")
            .post(payload.toString().toRequestBody(json)).build()
        client.newCall(r).execute().use {
            val o = ok(it.body?.string().orEmpty())
            // The session is cleared once the reply parses, whatever success says. If the request
            // or the parsing throws, nothing is cleared.
            store.clearSession()
            return o
        }
    }
}
