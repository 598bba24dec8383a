/*
 * Finds TVs on the local network in two ways at once, SSDP M-SEARCH over a UDP socket and Android
 * NSD (DNS-SD) service discovery, and publishes the merged results as a StateFlow list. start()
 * resets shared state, takes a Wi-Fi multicast lock, opens one UDP socket, launches a receiver
 * coroutine on it, sends the searches, and posts NSD searches to the main looper. An SSDP reply is
 * handled once per LOCATION: its description XML is fetched over HTTP, parsed for names, given an
 * OS label by substring matching, and upserted by IP on the main thread if a label was found. An
 * NSD service is resolved once per name and type while a resolve is pending, then appended unless
 * a device with the same IP and OS is already listed. stopScanning() undoes all of this under a
 * mutex.
 */
package k.h.a.n.Discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DeviceDiscovery(
    private val context: Context,
    private val analytics: FirebaseAnalytics,
    private val scope: CoroutineScope,
    private val nsdManager: NsdManager
) {
    /**
     * The receiver coroutine; it is replaced by each startSsdpReceiver() and cancelled and nulled
     * by stopScanning().
     */
    private var scanJob: Job? = null
    /**
     * Bound to a free local port and used both to send M-SEARCH and to receive the replies.
     */
    private var socket: DatagramSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Where M-SEARCH goes: SSDP's multicast group unless a setting points it elsewhere. */
    var ssdpHost = "239.255.255.250"
    /**
     * Read when the send coroutine starts, so a change only affects later searches.
     */
    var ssdpPort = 1900

    /**
     * Always replaced with a new list rather than changed in place, so collectors of devices see
     * every update.
     */
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices

    /**
     * Besides informing the UI, this flag is part of the receiver loop's condition.
     */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    /**
     * Keys of SSDP replies already handled. It uses a concurrent set because the IO receiver adds
     * to it while start() and stopScanning() clear it.
     */
    private val seenLocations: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * callTimeout caps an entire description fetch, including reading the body, at 10 seconds.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    // NSD state
    private val nsdListeners = ConcurrentHashMap<String, NsdDiscoveryListener>()
    /**
     * Keys of the form "serviceName|serviceType" that have a resolve in flight. A key is removed
     * once the resolve succeeds or fails, so a later find for the same service can resolve again.
     */
    private val resolveKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()


    private fun tryAddLocation(loc: String): Boolean {
        val clean = loc.trim()
        if (clean.isEmpty()) return false
        return seenLocations.add(clean)
    }

    /**
     * Constructed at the end of parseUpnpDescription with friendlyName first, which differs from
     * the order in which the parser declares its locals.
     */
    private data class UpnpMeta(
        val friendlyName: String,
        val modelName: String,
        val modelDescription: String,
        val manufacturer: String
    )

    /**
     * Walks the pull events while remembering the latest start tag, and stores text under a
     * matching tag only while that field is still blank, so the first non-blank value wins. Tags
     * that never appear are left as "". Parser exceptions propagate to the caller's runCatching.
     */
    private fun parseUpnpDescription(xmlBytes: ByteArray): UpnpMeta {
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(ByteArrayInputStream(xmlBytes), null)
        var modelName = ""
        var modelDesc = ""
        var friendly = ""
        var manufacturer = ""
        var event = parser.eventType
        var tag: String? = null
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> {
                    val text = parser.text ?: ""
                    when (tag) {
                        "modelName" -> if (modelName.isBlank()) modelName = text
                        "modelDescription" -> if (modelDesc.isBlank()) modelDesc = text
                        "manufacturer" -> if (manufacturer.isBlank()) manufacturer = text
                        "friendlyName" -> if (friendly.isBlank()) friendly = text
                    }
                }
                // Clearing the tag keeps text that follows a closing tag from being credited to
                // the element that just closed.
                XmlPullParser.END_TAG -> tag = null
            }
            event = parser.next()
        }
        return UpnpMeta(friendly, modelName, modelDesc, manufacturer)
    }

    /**
     * Runs on IO. A non-2xx status, a missing body, or any exception ends the work silently and
     * the device is never listed. Its location key nevertheless stays in seenLocations, so repeat
     * replies are not retried until the set is cleared.
     */
    private fun fetchDescription(device: Device) {
        val loc = device.location
        if (loc.isBlank()) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(loc).get().build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching
                    val body = resp.body ?: return@runCatching
                    val meta = parseUpnpDescription(body.bytes())
                    val newDevice = device.copy().apply {
                        manufacturer = meta.manufacturer
                        friendlyName = meta.friendlyName
                        // "X | " trims to "X |", loses the bar and trims again to "X". With both
                        // values empty, " | " ends up as "".
                        model = "${meta.modelName} | ${meta.modelDescription}".trim().trimEnd('|').trim()
                        // The friendly name replaces the SSDP-derived name before applyOsLabel
                        // appends its " - label" suffix.
                        if (friendlyName.isNotBlank()) name = friendlyName
                    }
                    applyOsLabel(newDevice)
                    // Only devices that received an OS label are published.
                    if (newDevice.OS.trim().isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            upsertDevice(newDevice)
                        }
                    }
                }
            }
        }
    }

    private fun applyOsLabel(device: Device) {
        val tag = device.OS.trim()
        if (tag.isNotEmpty()) {
            if (!device.name.contains(" - $tag")) {
                device.name = device.name + " - $tag"
            }
            return
        }

        val hits = listOf(
            "8060" to "Roku",
            "roku" to "Roku",
            "vizio" to "Vizio",
            "samsung" to "Samsung",
            "fire" to "Fire",
            "netcast" to "NetCast",
            "webos" to "WebOS",
            "vidaa" to "VIDAA",
            "vidaa_support=1" to "VIDAA",
            "his" to "VIDAA"
        )
        val hay = listOf(
            device.location.lowercase(Locale.US),
            device.name.lowercase(Locale.US),
            device.manufacturer.lowercase(Locale.US),
            device.model.lowercase(Locale.US)
        )
        hits.firstOrNull { (needle, _) -> hay.any { it.contains(needle) } }
            ?.let { (_, label) ->
                device.OS = label.lowercase(Locale.US)
                if (!device.name.contains(" - $label")) {
                    device.name = device.name + " - $label"
                }
            }
    }

    /**
     * Called on the receiver's IO thread. Only replies with a LOCATION continue. ip becomes the
     * host parsed from the location, or stays the packet's source address if parsing yields null.
     * The three search rounds make repeats common, and they stop at tryAddLocation.
     */
    private fun handleSsdpResponse(ip: String, response: String) {
        val base = Device.fromSsdpResponse(ip, response)
        if (base.location.isNotBlank()) {
            val host = Device.extractHost(base.location) ?: base.ip
            if (host.isNotBlank()) {
                base.ip = host
                val key = base.location.ifBlank { base.ip }
                if (!tryAddLocation(key)) return

                fetchDescription(base)
            }
        }
    }

    /**
     * Must run on the main thread, as its caller ensures. The first entry with the same trimmed IP
     * is replaced whole, whichever path added it, and only a new IP is logged to analytics.
     */
    private fun upsertDevice(newDevice: Device) {
        val ip = newDevice.ip.trim()
        val list = _devices.value.toMutableList()
        val idx = list.indexOfFirst { it.ip.trim() == ip }
        if (idx >= 0) {
            list[idx] = newDevice
        } else {
            val params = Bundle().apply {
                putString("DeviceName", newDevice.name)
            }
            analytics.logEvent("TVsDiscovered", params)
            list.add(newDevice)
        }
        _devices.value = list
    }

    /**
     * The lock is created once and is not reference counted, so one release frees it however
     * often start() acquired it.
     */
    private fun acquireMulticastLock() {
        // Any failure, such as a missing WifiManager, is swallowed and the scan goes on without
        // the lock.
        runCatching {
            val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            // The lock is created once per instance and reused by later start() calls.
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("device_scanner_multicast").apply {
                    setReferenceCounted(false)
                }
            }
            multicastLock?.acquire()
        }
    }

    /**
     * The isHeld check and runCatching make a second stop, or a stop without a start, a no-op.
     */
    private fun releaseMulticastLock() {
        runCatching {
            multicastLock?.let {
                if (it.isHeld) it.release()
            }
        }
    }

    /**
     * A no-op while a socket exists. Port 0 lets the system choose a free port, and soTimeout 0
     * makes receive() block with no time limit.
     */
    private fun openSocket() {
        if (socket != null) return

        socket = DatagramSocket(0).apply {
            reuseAddress = true
            soTimeout = 0
        }
    }

    /**
     * A single 64 KiB buffer is reused, and each packet is decoded only up to its length. Because
     * receive() blocks, the isActive and isScanning checks run only after a packet arrives, so
     * closing the socket is what ends the loop. A failure while the socket is open is ignored and
     * the loop continues. Once the socket is closed, the coroutine returns.
     */
    private fun startSsdpReceiver() {
        val sock = socket ?: return
        // A previous receiver is cancelled so that only one loop reads the socket.
        scanJob?.cancel()
        scanJob = scope.launch(Dispatchers.IO) {
            val buf = ByteArray(64 * 1024)
            while (isActive && _isScanning.value && !sock.isClosed) {
                runCatching {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val ip = pkt.address?.hostAddress ?: return@runCatching
                    val response = pkt.data.decodeToString(0, pkt.length)
                    handleSsdpResponse(ip, response)
                }.onFailure {
                    if (sock.isClosed) return@launch
                }
            }
        }
    }

    /**
     * Sends three rounds for each target. Each delay counts from the previous send, so with one
     * target the sends go out at about 0, 900 and 2700 ms. Send failures are ignored.
     */
    private fun sendSsdpSearch() {
        val sock = socket ?: return

        val targets = listOf(
            "ssdp:all"
        )

        scope.launch(Dispatchers.IO) {
            // The host is resolved inside the IO coroutine because getByName may perform a lookup.
            val addr = InetAddress.getByName(ssdpHost)
            val port = ssdpPort
            repeat(3) { round ->
                targets.forEachIndexed { i, st ->
                    val msg =
                        "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: $st\r\n\r\n"
                    delay(round * 900L + i * 120L)
                    runCatching {
                        val bytes = msg.toByteArray(Charsets.UTF_8)
                        sock.send(DatagramPacket(bytes, bytes.size, addr, port))
                    }
                }
            }
        }
    }

    // === NSD helpers ===
    private fun queueNsdSearch(query: String) {
        // Posting to the main looper puts NSD registration on the same thread that
        // stopNsdDiscovery uses.
        Handler(Looper.getMainLooper()).post {
            startNsdDiscovery(query)
        }
    }

    /**
     * A new listener is made for every call, and the map holds at most one per query. If
     * discoverServices throws, the entry is removed so that stop never tries to unregister it.
     */
    private fun startNsdDiscovery(query: String) {
        val listener = NsdDiscoveryListener(query)
        // A search still running for this query from an earlier start() is stopped first.
        nsdListeners[query]?.let { runCatching { nsdManager.stopServiceDiscovery(it) } }
        nsdListeners[query] = listener
        runCatching {
            nsdManager.discoverServices(query, NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure {
            Log.e("NSD", "discoverServices threw: ${it.message}")
            nsdListeners.remove(query)
        }
    }

    /**
     * Each listener keeps its query so its callbacks can remove it with remove(query, this), which
     * leaves any newer listener for the same query untouched.
     */
    private inner class NsdDiscoveryListener(
        private val query: String
    ) : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(serviceType: String) {
            Log.d("NSD", "Discovery started: $serviceType")
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.d("NSD", "Discovery stopped: $serviceType")
            nsdListeners.remove(query, this)
        }

        override fun onServiceFound(info: NsdServiceInfo) {
            Log.d("NSD", "Found ${info.serviceName} type=${info.serviceType}")
            // One resolve per name and type may be pending. A find that arrives while one is
            // pending is dropped.
            val key = "${info.serviceName}|${info.serviceType}"
            val added = resolveKeys.add(key)
            Log.d("NSD", "Found ${info.serviceName}, resolveKeyAdded=$added")
            if (added) {
                runCatching {
                    nsdManager.resolveService(info, ServiceResolveListener(key))
                }.onFailure {
                    resolveKeys.remove(key)
                    Log.e("NSD", "resolveService threw: ${it.message}")
                }
            }
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            Log.d("NSD", "Lost ${info.serviceName} type=${info.serviceType}")
        }

        /**
         * On a start failure, the listener tries to stop itself, then drops its map entry if it
         * still maps its query.
         */
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e("NSD", "Start failed $serviceType error=$errorCode")
            runCatching { nsdManager.stopServiceDiscovery(this) }
            nsdListeners.remove(query, this)
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e("NSD", "Stop failed $serviceType error=$errorCode")
            runCatching { nsdManager.stopServiceDiscovery(this) }
            nsdListeners.remove(query, this)
        }
    }

    /**
     * Drops each backslash and keeps the character after it literally. For example, a\,b becomes
     * a,b, and a\\b becomes a\b. A trailing lone backslash is dropped.
     */
    private fun unescapeText(value: String): String {
        val out = StringBuilder(value.length)
        var esc = false
        for (ch in value) {
            if (esc) { out.append(ch); esc = false }
            else if (ch == '\\') esc = true
            else out.append(ch)
        }
        return out.toString()
    }

    /**
     * Holds the resolve key so that both outcomes can free it.
     */
    private inner class ServiceResolveListener(
        private val key: String
    ) : NsdManager.ResolveListener {

        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
            Log.e("NSD", "Resolve failed ${info.serviceName} error=$errorCode")
            resolveKeys.remove(key)
        }

        /**
         * The key is freed first so that the early return for a missing host still frees it.
         */
        override fun onServiceResolved(resolved: NsdServiceInfo) {
            resolveKeys.remove(key)
            val host = resolved.host?.hostAddress ?: return

            // The first matching substring of the service type wins. For example,
            // "_androidtvremote2._tcp." contains "androidtvremote" and gives "android", while
            // "_amzn-wplay._tcp." gives "fire". An unknown type gives "", and the name then ends
            // in " - ".
            val os = when {
                resolved.serviceType.contains("androidtvremote", ignoreCase = true) -> "android"
                resolved.serviceType.contains("philipstv_s_rpc", ignoreCase = true) -> "titan"
                resolved.serviceType.contains("viziocast", ignoreCase = true) -> "vizio"
                resolved.serviceType.contains("amzn",         ignoreCase = true) -> "fire"
                else -> ""
            }
            val newDevice = Device.create(host, resolved.serviceName).apply {
                OS = os
                port = resolved.port
                // The TXT attribute "n" is preferred over "fn", and its bytes are decoded as UTF-8
                // before unescaping.
                val fnBytes = resolved.attributes["n"] ?: resolved.attributes["fn"]
                val fn = fnBytes?.let { unescapeText(String(it)) }
                if (!fn.isNullOrBlank()) {
                    friendlyName = fn
                    name = "$fn - $os"
                } else {
                    friendlyName = resolved.serviceName
                    name = "${resolved.serviceName} - $os"
                }
            }

            // The duplicate check runs on main against the current list, using trimmed IP and
            // lowercased OS. As a result, both androidtvremote queries finding one TV give a
            // single entry, while one IP with two different OS labels gives two.
            scope.launch(Dispatchers.Main) {
                val ip = newDevice.ip.trim()
                val osKey = newDevice.OS.trim().lowercase(Locale.US)
                val already = devices.value.any {
                    it.ip.trim() == ip && it.OS.trim().lowercase(Locale.US) == osKey
                }
                if (already) {
                    return@launch
                }
                val params = Bundle().apply {
                    putString("DeviceName", newDevice.name)
                }
                analytics.logEvent("TVsDiscovered", params)
                _devices.value = _devices.value + newDevice
            }
        }
    }

    /**
     * Serialises stopScanning() calls. start() does not take this lock.
     */
    private val mutex = Mutex()

    /**
     * The scanning flag is set before the receiver launches, because the loop checks it. The
     * socket must also be opened before the receiver starts and before searches are sent, since
     * both return early without it. Clearing both key sets lets every device be handled again.
     */
    fun start() {
        _isScanning.value = true
        _devices.value = emptyList()
        seenLocations.clear()
        resolveKeys.clear()

        acquireMulticastLock()
        openSocket()
        startSsdpReceiver()
        sendSsdpSearch()

        // Kick off NSD discoveries (runs on main internally via queueNsdSearch)
        startDefaultNsdSearches()
    }

    /**
     * Each service type gets its own listener, keyed by this exact string.
     */
    private fun startDefaultNsdSearches() {
        // Android TV Remote
        queueNsdSearch("_androidtvremote._tcp.")
        queueNsdSearch("_androidtvremote2._tcp.")
        // Philips TV
        queueNsdSearch("_philipstv_s_rpc._tcp.")
        // Amazon Fire TV / cast
        queueNsdSearch("_amzn-wplay._tcp.")
        // Vizio cast
        queueNsdSearch("_viziocast._tcp.")
    }

    /**
     * The listeners are copied before iterating, since callbacks may remove entries meanwhile. The
     * map is then cleared even if a stop call failed.
     */
    private suspend fun stopNsdDiscovery() = withContext(Dispatchers.Main) {
        // Snapshot of the registered listeners
        val listeners = nsdListeners.values.toList()
        for (listener in listeners) {
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        nsdListeners.clear()
    }

    /**
     * The flag is cleared first so the receiver loop exits, and closing the socket unblocks its
     * pending receive(). Passing clearDevices as false keeps the current list for display.
     */
    suspend fun stopScanning(clearDevices: Boolean) {
        mutex.withLock {
            _isScanning.value = false

            if (clearDevices) _devices.value = emptyList()
            resolveKeys.clear()
            seenLocations.clear()
            stopNsdDiscovery()

            scanJob?.cancel()
            scanJob = null

            socket?.close()
            socket = null

            releaseMulticastLock()
        }
    }
}
