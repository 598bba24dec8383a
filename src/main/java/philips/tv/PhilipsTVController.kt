/*
 * Controls a networked TV over HTTPS with JSON requests: it pairs with the TV using a PIN, keeps
 * the resulting device id and key in shared preferences, and then sends remote-control key presses
 * and power-state checks. Every network call runs on one background worker via enqueue, and
 * results are posted back to the main thread through mainHandler. request adds HTTP Digest
 * authentication on top of requestWithRetry and doHttp, reusing a cached challenge with a rising
 * nonce count until the TV answers 401 with a new one. startPairing must succeed before submitPin,
 * because submitPin reads the pendingPairing session that startPairing stores.
 */
package philips.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import java.security.cert.X509Certificate

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is kept, and it is used just to open the preferences. tvIp and port
 * are fixed for the lifetime of the instance through baseUrl.
 */
class PhilipsTVController(
    context: Context,
    private val tvIp: String,
    private val port: Int
) {

    /**
     * label is the key name sent as the "key" field to /input/key; keyForCommand maps a subset of
     * these entries to command strings.
     */
    enum class RemoteKey(val label: String) {
        STANDBY("Standby"),
        VOLUME_UP("VolumeUp"),
        VOLUME_DOWN("VolumeDown"),
        MUTE("Mute"),
        CHANNEL_UP("ChannelStepUp"),
        CHANNEL_DOWN("ChannelStepDown"),
        CURSOR_UP("CursorUp"),
        CURSOR_DOWN("CursorDown"),
        CURSOR_LEFT("CursorLeft"),
        CURSOR_RIGHT("CursorRight"),
        CONFIRM("Confirm"),
        BACK("Back"),
        HOME("Home"),
        OPTIONS("Options"),
        INFO("Info"),
        SOURCE("Source"),
        FIND("Find"),
        ADJUST("Adjust"),
        WATCH_TV("WatchTV"),
        VIEW_MODE("Viewmode"),
        PLAY_PAUSE("PlayPause"),
        PLAY("Play"),
        PAUSE("Pause"),
        STOP("Stop"),
        REWIND("Rewind"),
        FAST_FORWARD("FastForward"),
        NEXT("Next"),
        PREVIOUS("Previous"),
        RECORD("Record"),
        ONLINE("Online"),
        RED("RedColour"),
        GREEN("GreenColour"),
        YELLOW("YellowColour"),
        BLUE("BlueColour"),
        DIGIT_0("Digit0"),
        DIGIT_1("Digit1"),
        DIGIT_2("Digit2"),
        DIGIT_3("Digit3"),
        DIGIT_4("Digit4"),
        DIGIT_5("Digit5"),
        DIGIT_6("Digit6"),
        DIGIT_7("Digit7"),
        DIGIT_8("Digit8"),
        DIGIT_9("Digit9"),
        DOT("Dot"),
        AMBILIGHT("AmbilightOnOff"),
        SUBTITLE("Subtitle"),
        TELETEXT("Teletext")
    }

    /**
     * Result of checkPaired: UNPAIRED when no credentials are stored or the TV answers 401/403,
     * UNREACHABLE for any other failure.
     */
    enum class ConnectionState {
        OK,
        UNPAIRED,
        UNREACHABLE
    }

    /**
     * Every method is invoked on the main thread, because each call site posts through
     * mainHandler.
     */
    interface PairingCallback {
        fun onPairingStarted()
        fun onPaired(deviceId: String, authKey: String)
        fun onError(message: String)
    }

    /**
     * Thrown by request for every non-2xx outcome; checkPaired, submitPin and errorMessage branch
     * on statusCode.
     */
    class HttpStatusException(val statusCode: Int, message: String) :
        IOException("HTTP $statusCode: $message")

    /**
     * Fields parsed from a WWW-Authenticate Digest header; stale is true only when the header
     * carries stale=true.
     */
    private data class Challenge(
        val realm: String,
        val nonce: String,
        val qop: String?,
        val opaque: String?,
        val algorithm: String?,
        val stale: Boolean
    )

    /**
     * wwwAuthenticate is read only when code is 401.
     */
    private data class HttpResult(val code: Int, val body: String, val wwwAuthenticate: String?)

    /**
     * Carries state from startPairing to submitPin: authKey is the TV-issued Digest password for
     * the grant, and timestamp is signed together with the PIN.
     */
    data class PairingSession(
        val authKey: String,
        val timestamp: Int,
        val deviceId: String
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("philips_tv_prefs", Context.MODE_PRIVATE)

    /**
     * An empty string means not paired; isPaired needs both values non-empty.
     */
    private var deviceId: String = prefs.getString("device_id", "") ?: ""
    private var authKey: String = prefs.getString("auth_key", "") ?: ""

    private val baseUrl: String = "https://$tvIp:$port/6"

    private val apiPrefix = "/6"

    /**
     * Shared Digest session state: the counter feeds the nc field and the challenge is reused by
     * later requests until a 401 replaces or clears it.
     */
    @Volatile private var nonceCounter = 0
    @Volatile private var cachedChallenge: Challenge? = null

    /**
     * pendingPairing is written by the startPairing worker and cleared on successful grant or
     * expiry; pairingStartedAt is the elapsedRealtime at which the TV accepted the request.
     */
    private var pendingPairing: PairingSession? = null
    private var pairingCallback: PairingCallback? = null
    private var pairingStartedAt = 0L

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One worker thread with at most 12 waiting tasks; enqueue drops anything beyond that. Tasks
     * run in submission order, so key presses reach the TV in order. The idle thread exits after
     * 20 s because core timeout is allowed, and it is a daemon thread.
     */
    private val executor = ThreadPoolExecutor(
        1, 1,
        20L, TimeUnit.SECONDS,
        LinkedBlockingQueue(12),
        { r -> Thread(r, "philips-tv-io").apply { isDaemon = true } }
    ).apply { allowCoreThreadTimeOut(true) }

    /**
     * elapsedRealtime of the last throttled key press; it starts at 0, so the first press never
     * waits.
     */
    @Volatile private var lastRequestTime = 0L

    fun isPaired(): Boolean = deviceId.isNotEmpty() && authKey.isNotEmpty()

    /**
     * The Digest session is reset as well, so the next request sends no header built from a
     * challenge obtained with the old credentials.
     */
    fun clearPairing() {
        prefs.edit().remove("device_id").remove("auth_key").apply()
        deviceId = ""
        authKey = ""
        resetSession()
    }

    /**
     * Probes with an authenticated GET /powerstate. Without stored credentials it answers UNPAIRED
     * at once, still posted so the callback always runs on the main thread.
     */
    fun checkPaired(callback: (ConnectionState) -> Unit) {
        if (!isPaired()) {
            mainHandler.post {
                callback(ConnectionState.UNPAIRED)
            }
            return
        }

        enqueue {
            val state = try {
                request("GET", "/powerstate", body = null, useCache = true)
                ConnectionState.OK
            } catch (e: HttpStatusException) {
                // 401 or 403 means the TV rejects the stored credentials; any other HTTP status
                // counts as unreachable.
                if (e.statusCode == 401 || e.statusCode == 403) ConnectionState.UNPAIRED else ConnectionState.UNREACHABLE
            } catch (e: IOException) {
                ConnectionState.UNREACHABLE
            }
            mainHandler.post { callback(state) }
        }
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones; later enqueue calls are
     * rejected and logged. With pairingCallback null, submitPin results are no longer delivered.
     */
    fun shutdown() {
        pairingCallback = null
        executor.shutdownNow()
    }


    /**
     * An unknown command is reported synchronously on the caller's thread, unlike sendKey, which
     * reports through the main thread.
     */
    fun sendCommand(
        command: String,
        completion: (() -> Unit)?,
        callback: ((String) -> Unit)?
    ) {
        val key = keyForCommand(command)
        if (key == null) {
            Log.w(TAG, "Unknown command: $command")
            callback?.invoke("Unknown command: $command")
            return
        }
        sendKey(key, completion, callback)
    }

    /**
     * completion runs on success and callback receives a readable message on failure, both posted
     * to the main thread. throttle runs inside the worker, so the spacing applies to actual sends
     * rather than to enqueue calls.
     */
    fun sendKey(
        key: RemoteKey,
        completion: (() -> Unit)?,
        callback: ((String) -> Unit)?
    ) {
        enqueue {
            throttle()
            try {
                // For VOLUME_UP the body is {"key":"VolumeUp"}.
                val body = JSONObject().put("key", key.label).toString()
                request("POST", "/input/key", body, useCache = true)
                completion?.let { mainHandler.post { it() } }
            } catch (e: Exception) {
                Log.e(TAG, "sendKey(${key.label}) failed: ${e.message}")
                callback?.let { mainHandler.post { it(errorMessage(e)) } }
            }
        }
    }

    /**
     * Sent with useCache = false, so no cached challenge header is attached; request's user and
     * pass defaults are still the stored credentials, which are empty when unpaired.
     */
    fun startPairing(callback: PairingCallback) {
        pairingCallback = callback
        // This local id shadows the stored deviceId and becomes the stored one only after
        // submitPin succeeds.
        val deviceId = randomId()

        enqueue {
            try {
                val body = JSONObject().apply {
                    put("device", buildDeviceInfo(deviceId))
                    put("access", JSONObject().apply {
                        put("scope", JSONArray().put("read").put("write").put("control"))
                        put("featuring", JSONObject().apply {
                            put("jsonfeatures", JSONObject().apply {
                                put("textentry", JSONArray().put("context_based").put("initial_string_available"))
                                put("inputkey", JSONArray().put("key").put("unicode"))
                                put("pointer", JSONArray().put("context_based"))
                                put("activities", JSONArray().put("browser"))
                                put("quickmenu", JSONArray().put("available"))
                            })
                            put("systemfeatures", JSONObject().apply {
                                put("tvtype", "consumer")
                                put("content", JSONArray().put("dmr"))
                                put("pairing_type", "digest_auth_pairing")
                                put("secured_transport", true)
                                put("os_type", "Android")
                            })
                        })
                    })
                }
                val response = request("POST", "/pair/request", body.toString(),
                    useCache = false)

                // A missing error_id or the value "SUCCESS" counts as accepted; anything else
                // raises an IOException with error_text as its message.
                val error = response.optString("error_id")
                if (error.isNotEmpty() && error != "SUCCESS") {
                    throw IOException(response.optString("error_text", "TV refused the pairing request"))
                }

                // getString and getInt throw when the TV omits these fields; the catch below turns
                // that into onError.
                pendingPairing = PairingSession(
                    authKey = response.getString("auth_key"),
                    timestamp = response.getInt("timestamp"),
                    deviceId = deviceId
                )
                // Starts the 60-second window that submitPin checks.
                pairingStartedAt = SystemClock.elapsedRealtime()

                mainHandler.post { callback.onPairingStarted() }
            } catch (e: Exception) {
                Log.e(TAG, "startPairing failed", e)
                mainHandler.post { callback.onError(errorMessage(e)) }
            }
        }
    }

    /**
     * Both checks run on the caller's thread before anything is queued. For example, pairing
     * accepted at 10 000 ms and a PIN submitted at 75 000 ms gives 65 000 > 60 000, so the session
     * is discarded and startPairing must run again.
     */
    fun submitPin(pin: String) {
        val session = pendingPairing
        if (session == null) {
            mainHandler.post { pairingCallback?.onError("No active pairing session — start again.") }
            return
        }
        if (SystemClock.elapsedRealtime() - pairingStartedAt > 60_000) {
            pendingPairing = null
            mainHandler.post { pairingCallback?.onError("The PIN expired. Please try pairing again.") }
            return
        }

        enqueue {
            try {
                val body = JSONObject().apply {
                    put("device", buildDeviceInfo(session.deviceId))
                    put("auth", JSONObject().apply {
                        put("auth_timestamp", session.timestamp)
                        put("auth_appId", "1")
                        // The signature is the HMAC of the timestamp followed by the PIN; see
                        // sign.
                        put("auth_signature", sign(session.timestamp, pin))
                        put("pin", pin)
                    })
                }
                // Authenticates with the pending session's id and TV-issued key rather than the
                // stored pair. useCache = false keeps this exchange out of the shared challenge
                // and counter.
                val response = request("POST", "/pair/grant", body.toString(), useCache = false,
                                        user = session.deviceId, pass = session.authKey)

                // Only an explicit "SUCCESS" stores the credentials; any other 2xx body reports
                // error_text or "Incorrect PIN".
                if (response.optString("error_id") == "SUCCESS") {
                    deviceId = session.deviceId
                    authKey = session.authKey
                    savePairing(deviceId, authKey)
                    pendingPairing = null
                    // Drops any challenge obtained under the previous credentials.
                    resetSession()
                    mainHandler.post {
                        pairingCallback?.onPaired(deviceId, authKey)
                    }
                } else {
                    val message = response.optString("error_text").ifEmpty { "Incorrect PIN" }
                    mainHandler.post { pairingCallback?.onError(message) }
                }
            } catch (e: HttpStatusException) {
                // A 401 on the grant is reported as a wrong PIN instead of errorMessage's
                // re-pairing text.
                val message = if (e.statusCode == 401) "Incorrect PIN" else errorMessage(e)
                Log.e(TAG, "submitPin failed", e)
                mainHandler.post { pairingCallback?.onError(message) }
            } catch (e: Exception) {
                Log.e(TAG, "submitPin failed", e)
                mainHandler.post { pairingCallback?.onError(errorMessage(e)) }
            }
        }
    }

    /**
     * Commands with no entry, such as "record", return null. "play" maps to the PlayPause toggle
     * rather than PLAY.
     */
    private fun keyForCommand(command: String): RemoteKey? = when (command) {
        "power" -> RemoteKey.STANDBY
        "volume_up" -> RemoteKey.VOLUME_UP
        "volume_down" -> RemoteKey.VOLUME_DOWN
        "mute" -> RemoteKey.MUTE
        "channel_up" -> RemoteKey.CHANNEL_UP
        "channel_down" -> RemoteKey.CHANNEL_DOWN
        "dpad_up" -> RemoteKey.CURSOR_UP
        "dpad_down" -> RemoteKey.CURSOR_DOWN
        "dpad_left" -> RemoteKey.CURSOR_LEFT
        "dpad_right" -> RemoteKey.CURSOR_RIGHT
        "enter" -> RemoteKey.CONFIRM
        "back" -> RemoteKey.BACK
        "home" -> RemoteKey.HOME
        "menu" -> RemoteKey.OPTIONS
        "info" -> RemoteKey.INFO
        "input" -> RemoteKey.SOURCE
        "voice" -> RemoteKey.FIND
        "play" -> RemoteKey.PLAY_PAUSE
        "pause" -> RemoteKey.PAUSE
        "stop" -> RemoteKey.STOP
        "reverse" -> RemoteKey.REWIND
        "forward" -> RemoteKey.FAST_FORWARD
        "next" -> RemoteKey.NEXT
        "previous" -> RemoteKey.PREVIOUS
        "red" -> RemoteKey.RED
        "green" -> RemoteKey.GREEN
        "yellow" -> RemoteKey.YELLOW
        "blue" -> RemoteKey.BLUE
        "0" -> RemoteKey.DIGIT_0
        "1" -> RemoteKey.DIGIT_1
        "2" -> RemoteKey.DIGIT_2
        "3" -> RemoteKey.DIGIT_3
        "4" -> RemoteKey.DIGIT_4
        "5" -> RemoteKey.DIGIT_5
        "6" -> RemoteKey.DIGIT_6
        "7" -> RemoteKey.DIGIT_7
        "8" -> RemoteKey.DIGIT_8
        "9" -> RemoteKey.DIGIT_9
        "ambilight" -> RemoteKey.AMBILIGHT
        "subtitle" -> RemoteKey.SUBTITLE
        "teletext" -> RemoteKey.TELETEXT
        else -> null
    }

    // Signs with the cached Digest challenge when allowed, then answers one fresh 401 challenge.
    private fun request(
        method: String,
        path: String,
        body: String?,
        useCache: Boolean = true,
        user: String = deviceId,
        pass: String = authKey
    ): JSONObject {
        // url addresses the connection, while uri is the path-only form that is hashed into the
        // Digest response.
        val url = baseUrl + path
        val uri = apiPrefix + path
        // Without both values no Authorization header can be built, so a 401 ends the request.
        val authCapable = user.isNotEmpty() && pass.isNotEmpty()

        // When useCache is false, the cache is neither read nor updated.
        val cache = if (useCache) cachedChallenge else null
        val cachedHeader = if (cache != null && authCapable) {
            // Each reuse of the cached challenge bumps the count: after a fresh challenge has used
            // nc 1, the next cached request sends 00000002.
            buildDigestHeader(cache, user, pass, method, uri, nextNonceCount())
        } else null

        var result = requestWithRetry(url, method, body, cachedHeader)

        if (result.code == 401) {
            val challenge = parseDigestChallenge(result.wwwAuthenticate)
                ?: throw HttpStatusException(401, "401 without a usable Digest challenge")

            if (!authCapable) {
                throw HttpStatusException(401, "TV requires authentication but no credentials are stored")
            }

            // A new challenge replaces the cache and restarts the count, so the fresh header
            // carries nc 1 in both branches.
            if (useCache) {
                cachedChallenge = challenge
                nonceCounter = 0
            }
            val nc = if (useCache) nextNonceCount() else 1
            val fresh = buildDigestHeader(challenge, user, pass, method, uri, nc)

            result = requestWithRetry(url, method, body, fresh)

            // A second 401 after a fresh challenge ends the request. The cache is cleared so the
            // next call starts without a header, and the stale flag only chooses the message.
            if (result.code == 401) {
                val stale = parseDigestChallenge(result.wwwAuthenticate)
                if (useCache) cachedChallenge = null
                val reason = if (stale != null && stale.stale) "Session expired" else "Credentials rejected"
                throw HttpStatusException(401, reason)
            }
        }

        if (result.code == 403) throw HttpStatusException(403, "Access was revoked on the TV")

        // Redirects are not followed, so 3xx codes also end up here as errors.
        if (result.code !in 200..299) {
            // Only the first 180 characters of the body go into the exception message.
            val snippet = result.body.take(180).ifEmpty { "no response body" }
            throw HttpStatusException(result.code, snippet)
        }

        return parseBody(result.body)
    }

    /**
     * Makes up to two attempts, retrying only on IOException with a 120 ms pause; HTTP error codes
     * return normally and are never retried. If interrupted during the pause, it restores the
     * interrupt flag and rethrows the first error.
     */
    private fun requestWithRetry(
        url: String, method: String, body: String?, authHeader: String?
    ): HttpResult {
        var lastError: IOException? = null
        repeat(2) { attempt ->
            try {
                return doHttp(url, method, body, authHeader)
            } catch (e: IOException) {
                lastError = e
                if (attempt == 0) {
                    Log.d(TAG, "retrying after ${e.javaClass.simpleName}: ${e.message}")
                    try { Thread.sleep(120) } catch (interrupted: InterruptedException) {
                        Thread.currentThread().interrupt(); throw e
                    }
                }
            }
        }
        throw lastError ?: IOException("Request failed")
    }

    private fun doHttp(
        url: String, method: String, body: String?, authHeader: String?
    ): HttpResult {
        // Each call opens a new connection with the companion's TLS settings. The 4 s connect and
        // 6 s read timeouts surface as SocketTimeoutException, which errorMessage reports as
        // standby.
        val connection = (URL(url).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = PhilipsTVController.sslSocketFactory
            hostnameVerifier = PhilipsTVController.hostnameVerifier
            requestMethod = method
            connectTimeout = 4_000
            readTimeout = 6_000
            instanceFollowRedirects = false
            useCaches = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "okhttp/4.9.0")
            if (authHeader != null) setRequestProperty("Authorization", authHeader)
        }

        // The connection is only disconnected when the exchange fails.
        try {
            if (body != null) {
                val payload = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The fixed length is the UTF-8 byte count, which differs from the string length
                // when the body has multi-byte characters.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }

            val code = connection.responseCode
            // Error responses are read from errorStream, which can be null; the body then becomes
            // "".
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8), 8 * 1024).readText()
            } ?: ""

            // The header is kept so request can parse a challenge when the code is 401.
            return HttpResult(code, responseBody, connection.getHeaderField("WWW-Authenticate"))
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
    }

    /**
     * Execution is rejected when 12 tasks are already waiting or after shutdown. The task is then
     * dropped with a log entry, and none of its callbacks fire.
     */
    private fun enqueue(task: () -> Unit) {
        try {
            executor.execute { task() }
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "request dropped — queue full or controller released")
        }
    }

    // Keeps at least 60 ms between consecutive key presses.
    private fun throttle() {
        val elapsed = SystemClock.elapsedRealtime() - lastRequestTime
        // For example, a previous press 25 ms ago makes the worker sleep 35 ms; gaps of 60 ms or
        // more, or negative ones, do not sleep.
        if (elapsed in 0..59) {
            try { Thread.sleep(60 - elapsed) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Recorded after the sleep, so the next gap is measured from this send.
        lastRequestTime = SystemClock.elapsedRealtime()
    }

    /**
     * Also called by clearPairing and after a successful grant.
     */
    fun resetSession() {
        cachedChallenge = null
        nonceCounter = 0
    }

    /**
     * Synchronized, so concurrent callers never receive the same nc.
     */
    @Synchronized
    private fun nextNonceCount(): Int = ++nonceCounter

    private fun savePairing(deviceId: String, authKey: String) {
        prefs.edit().putString("device_id", deviceId).putString("auth_key", authKey).apply()
    }

    private fun buildDeviceInfo(id: String) = JSONObject().apply {
        put("id", id)
        put("device_name", "Android device")
        put("device_os", "Android")
        put("app_id", "app.id")
        put("app_name", "Philips TV Remote")
        put("type", "native")
    }

    /**
     * HMAC-SHA1 keyed with hmacKey over the decimal timestamp followed by the second argument,
     * Base64 without line breaks. Timestamp 12345 and PIN "0000" sign "123450000".
     */
    private fun sign(timestamp: Int, nonce: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(hmacKey, "HmacSHA1"))
        return Base64.encodeToString(mac.doFinal((timestamp.toString() + nonce).toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Gives 32 lowercase hex characters; used for HA1, HA2 and the Digest response.
     */
    private fun md5Hex(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Branch order matters because HttpStatusException, SocketTimeoutException, ConnectException
     * and SSLException are all IOExceptions and must match before the generic IOException case.
     */
    private fun errorMessage(e: Exception): String = when (e) {
        is HttpStatusException -> when (e.statusCode) {
            401 -> "The TV no longer recognises this app. Please pair again."
            403 -> "Access was revoked on the TV."
            404 -> "This TV does not support that command."
            else -> "TV returned error ${e.statusCode}."
        }
        is SocketTimeoutException ->
            "The TV did not respond. It may be in standby."
        is ConnectException ->
            "Could not reach the TV. Check that it is on and on the same network."
        is SSLException ->
            "Secure connection to the TV failed."
        is IOException -> "Network error: ${e.message ?: "connection lost"}"
        else -> e.message ?: "Unexpected error"
    }

    /**
     * Objects are parsed as they are and arrays are wrapped under "items", so "[1,2]" becomes
     * {"items":[1,2]}. Any other text, or JSON that fails to parse, gives an empty object, so
     * callers see missing fields rather than an exception.
     */
    private fun parseBody(raw: String): JSONObject {
        val body = raw.trim()
        if (body.isEmpty()) return JSONObject()
        return try {
            when (body[0]) {
                '{' -> JSONObject(body)
                '[' -> JSONObject().put("items", JSONArray(body))
                else -> JSONObject()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unparseable body: ${body.take(120)}")
            JSONObject()
        }
    }

    /**
     * Returns null unless the header starts with Digest and has a nonce. The regex matches
     * key=value pairs with quoted or bare values, lowercases the keys, and lets a later duplicate
     * overwrite an earlier one. A missing realm defaults to "XTV".
     */
    private fun parseDigestChallenge(header: String?): Challenge? {
        if (header.isNullOrBlank()) return null
        if (!header.trim().startsWith("Digest", ignoreCase = true)) return null

        val params = HashMap<String, String>()
        val regex = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")
        for (match in regex.findAll(header)) {
            // Group 2 holds a quoted value and group 3 a bare one; exactly one of them matches.
            val value = match.groupValues[2].ifEmpty { match.groupValues[3] }
            params[match.groupValues[1].lowercase()] = value
        }

        val nonce = params["nonce"] ?: return null
        return Challenge(
            realm = params["realm"] ?: "XTV",
            nonce = nonce,
            qop = params["qop"],
            opaque = params["opaque"],
            algorithm = params["algorithm"],
            stale = params["stale"].equals("true", ignoreCase = true)
        )
    }

    /**
     * Standard MD5 Digest: HA1 = MD5(user:realm:pass) and HA2 = MD5(method:uri). With qop auth the
     * response is MD5(HA1:nonce:nc:cnonce:auth:HA2); otherwise it is MD5(HA1:nonce:HA2).
     */
    private fun buildDigestHeader(
        challenge: Challenge,
        user: String,
        pass: String,
        method: String,
        uri: String,
        nc: Int
    ): String {
        val ha1 = md5Hex("$user:${challenge.realm}:$pass")
        val ha2 = md5Hex("$method:$uri")

        // qop can be a list such as "auth,auth-int"; the qop form is used only when "auth" is one
        // of the entries.
        val supportsAuth = challenge.qop?.split(',')
            ?.any { it.trim().equals("auth", ignoreCase = true) } == true

        val response: String
        val extras: String

        if (supportsAuth) {
            // nc is written as 8 hex digits, so 1 becomes 00000001 and 26 becomes 0000001a.
            val ncHex = String.format("%08x", nc)
            // A new 16-hex-character cnonce is drawn for every header.
            val cnonce = randomHex(8)
            val digestValue = "$ha1:${challenge.nonce}:$ncHex:$cnonce:auth:$ha2"
            response = md5Hex(digestValue)
            extras = ", qop=auth, nc=$ncHex, cnonce=\"$cnonce\""
        } else {
            response = md5Hex("$ha1:${challenge.nonce}:$ha2")
            extras = ""
        }

        return buildString {
            append("Digest username=\"").append(user).append('"')
            append(", realm=\"").append(challenge.realm).append('"')
            append(", nonce=\"").append(challenge.nonce).append('"')
            append(", uri=\"").append(uri).append('"')
            append(", response=\"").append(response).append('"')
            // algorithm is echoed unquoted and opaque quoted, each only when the challenge
            // contained it.
            challenge.algorithm?.let { append(", algorithm=").append(it) }
            challenge.opaque?.let { append(", opaque=\"").append(it).append('"') }
            append(extras)
        }
    }

    /**
     * 16 characters drawn from a 62-symbol alphabet with SecureRandom.
     */
    private fun randomId(): String =
        (1..16).map { ID_ALPHABET[random.nextInt(ID_ALPHABET.length)] }.joinToString("")

    /**
     * Each byte becomes two lowercase hex characters, so 8 bytes give 16 characters.
     */
    private fun randomHex(bytes: Int): String {
        val buf = ByteArray(bytes)
        random.nextBytes(buf)
        return buf.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "PhilipsTVController"

        /**
         * Decoded once when the class loads; these bytes are the HMAC key used by sign.
         */
        private val hmacKey: ByteArray = Base64.decode(
            "ZmVay1EQVFOaZhwQ4Kv81ypLAZNczV9sG4KkseXWn1NEk6cXmPKO/MCa9sryslvLCFMnNe4Z4CPXzToowvhHvA==",
            Base64.DEFAULT
        )

        private const val ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        /**
         * Shared by randomId, randomHex and the TLS context.
         */
        private val random = SecureRandom()

        // Accepts every certificate the TV presents.
        private val sslSocketFactory: SSLSocketFactory by lazy {
            val manager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // Falls back to the generic "TLS" context when TLSv1.2 cannot be obtained. Being lazy,
            // the factory is built on the first doHttp call.
            val context = try {
                SSLContext.getInstance("TLSv1.2")
            } catch (e: Exception) {
                SSLContext.getInstance("TLS")
            }
            context.init(null, arrayOf<TrustManager>(manager), random)
            context.socketFactory
        }

        /**
         * Returns true for any host name, so a connection made by IP address is accepted whatever
         * names the certificate lists.
         */
        private val hostnameVerifier = HostnameVerifier { _: String?, _: SSLSession? -> true }
    }
}
