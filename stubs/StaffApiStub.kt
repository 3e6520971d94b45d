// Stand-in for the staff API server, which can't be had here: a small HTTP server on 127.0.0.1
// (a free port) written from StaffApi's calls. It keeps registered devices, login steps, sessions
// and call events in memory, reads staff accounts and a phone directory from staff-data.json, and
// answers from that state. An admin's approval of a device is its own call, approve(uuid).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StaffApiStub : AutoCloseable {
    class Device(val key: String, var status: String)

    private val data = JSONObject(javaClass.getResource("/staff-data.json")!!.readText())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val devices = ConcurrentHashMap<String, Device>()
    private val pendingTokens = ConcurrentHashMap<String, JSONObject>()
    private val faceTokens = ConcurrentHashMap<String, JSONObject>()
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    /** Call events kept per staff id, by client_event_id. */
    val events = ConcurrentHashMap<Long, MutableMap<String, JSONObject>>()

    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/v1/") { ex ->
            val (code, body) = try {
                answer(ex)
            } catch (e: Exception) {
                400 to fail(e.message ?: "Bad request")
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    /** The admin's approval of a registered device. */
    fun approve(uuid: String) {
        devices.getValue(uuid).status = "approved"
    }

    override fun close() = http.stop(0)

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
    private fun ok() = JSONObject().put("success", true)
    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun answer(ex: HttpExchange): Pair<Int, JSONObject> {
        val route = ex.requestMethod + " " + ex.requestURI.path
        val input = ex.requestBody.readBytes().decodeToString()
        val req = if (input.isBlank()) JSONObject() else JSONObject(input)
        if (route == "POST /api/v1/devices/register") {
            val uuid = req.optString("device_uuid").ifBlank { UUID.randomUUID().toString() }
            if (devices.containsKey(uuid)) return 409 to fail("Device already registered")
            val device = Device(token() + token(), "pending").also { devices[uuid] = it }
            return 200 to ok().put("device_uuid", uuid).put("device_key", device.key).put("status", device.status)
        }
        val device = devices[ex.requestHeaders.getFirst("X-Device-UUID").orEmpty()]
        if (device == null || device.key != ex.requestHeaders.getFirst("X-Device-Key")) return 401 to fail("Unknown device")
        if (route == "GET /api/v1/devices/status") return 200 to ok().put("status", device.status)
        if (device.status != "approved") return 403 to fail("Device not approved")
        when (route) {
            "POST /api/v1/auth/credentials" -> {
                val staff = (0 until staffList.length()).map { staffList.getJSONObject(it) }
                    .firstOrNull { it.getString("email").equals(req.optString("email"), ignoreCase = true) }
                if (staff == null || staff.getString("password") != req.optString("password")) {
                    return 401 to fail("Invalid email or password")
                }
                val pending = token().also { pendingTokens[it] = staff }
                return 200 to ok().put("pending_token", pending).put("message", "Face check next")
            }
            "POST /api/v1/auth/face" -> {
                if (!req.optString("selfie").startsWith("data:image/")) return 400 to fail("A selfie image is required")
                val staff = pendingTokens.remove(req.optString("pending_token")) ?: return 401 to fail("Login step expired")
                val face = token().also { faceTokens[it] = staff }
                return 200 to ok().put("face_token", face)
            }
            "POST /api/v1/auth/complete" -> {
                if (!req.has("lat") || !req.has("lng")) return 400 to fail("Location is required")
                val staff = faceTokens.remove(req.optString("face_token")) ?: return 401 to fail("Login step expired")
                val access = token().also { sessions[it] = staff }
                val user = JSONObject().put("id", staff.getLong("id")).put("full_name", staff.getString("full_name"))
                return 200 to ok().put("access_token", access).put("user", user)
            }
        }
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val staff = sessions[bearer] ?: return 401 to fail("Not logged in")
        return when (route) {
            "GET /api/v1/lookup/mobile" -> {
                val wanted = last10(ex.requestURI.rawQuery.orEmpty().split("&")
                    .firstOrNull { it.startsWith("m=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }.orEmpty())
                val entry = (0 until directory.length()).map { directory.getJSONObject(it) }
                    .firstOrNull { wanted.isNotEmpty() && last10(it.getString("mobile")) == wanted }
                200 to if (entry == null) ok().put("found", false)
                else ok().put("found", true).put("name", entry.getString("name"))
                    .put("display_mobile", entry.getString("display_mobile"))
            }
            "POST /api/v1/calls/events" -> {
                val kept = events.getOrPut(staff.getLong("id")) { ConcurrentHashMap() }
                val list = req.optJSONArray("events") ?: JSONArray()
                val accepted = JSONArray()
                for (i in 0 until list.length()) {
                    val event = list.getJSONObject(i)
                    val id = event.optString("client_event_id")
                    if (id.isBlank()) continue
                    kept.putIfAbsent(id, event)
                    accepted.put(id)
                }
                200 to ok().put("accepted", accepted)
            }
            "POST /api/v1/auth/logout" -> {
                sessions.remove(bearer)
                200 to ok()
            }
            else -> 404 to fail("No such endpoint: $route")
        }
    }

    private val staffList get() = data.getJSONArray("staff")
    private val directory get() = data.getJSONArray("directory")
    private fun last10(number: String) = number.filter { it.isDigit() }.takeLast(10)
}
