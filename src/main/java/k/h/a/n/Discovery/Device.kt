/*
 * Models a discovered network device, built either from a host and name or from an SSDP-style text
 * response whose headers are parsed into a map with lowercase keys. The response, its server
 * header and its location are scanned for Roku or WebOS markers to fill the OS string. deviceOS
 * later maps that free-form string onto a fixed enum by substring matching. The id joins ip and
 * OS, so it changes whenever either mutable field changes. Devices are passed as Parcelables,
 * written and read back in one fixed field order.
 */
package k.h.a.n.Discovery

import android.os.Parcel
import android.os.Parcelable
import java.net.URI
import java.util.Locale

data class Device(
    var name: String = "Device",
    var ip: String = "",
    var location: String = "",
    var port: Int = 0,
    var manufacturer: String = "",
    var model: String = "",
    var friendlyName: String = "",
    var OS: String = ""
) : Parcelable {

    enum class OsType {
        android,
        roku,
        netcast,
        webos,
        vizio,
        fire,
        tizen,
        vidaa,
        titan,
        unsupported;

        companion object OsTypeFactory {
            fun parse(raw: String): OsType {
                // Enum constants are lowercase, so lowercasing the input lets "WebOS" match webos,
                // and any unknown text falls back to unsupported.
                val key = raw.lowercase(Locale.US)
                return entries.find { it.name == key } ?: unsupported
            }
        }
    }

    val deviceOS : OsType
        get() {
            val key = OS.trim().lowercase(Locale.US)
            return OsType.parse(
                when {
                    key.contains("android") -> "android"
                    key.contains("roku") -> "roku"
                    key.contains("netcast") -> "netcast"
                    key.contains("webos") -> "webos"
                    key.contains("vizio") -> "vizio"
                    key.contains("fire") || key.contains("amazon") -> "fire"
                    key.contains("samsung") || key.contains("tizen") -> "tizen"
                    key.contains("vidaa") || key.contains("his") -> "vidaa"
                    key.contains("philips") || key.contains("titan") -> "titan"

                    else -> "unsupported"
                }
            )
        }

    val id: String
        get() = "$ip-$OS"

    companion object {

        fun create(host: String, name: String): Device {

            return Device(name = name, ip = host)
        }

        fun fromSsdpResponse(host: String, response: String): Device {
            val headers = parseHeaders(response)

            val locationHeader = headers["location"].orEmpty()

            // Detect the OS signature from the response, its server header and its location
            val low = response.lowercase(Locale.US)
            val serverHeader = headers["server"].orEmpty().lowercase(Locale.US)
            val locLow = locationHeader.lowercase(Locale.US)

            // Port 8060 in the location URL also counts as Roku, even when no header mentions it.
            val isRoku = "roku" in low || "roku" in serverHeader || ":8060" in locLow
            val isWebOs = "webos" in low || "webos" in serverHeader


            return Device(
                name = "Device",
                ip = host,
                location = locationHeader,
                port = 0,
                manufacturer = "",
                model = "",
                friendlyName = "",
                OS = when {
                    // WebOS is tested before Roku, so a response matching both is labelled WebOS;
                    // with no match OS stays empty, which deviceOS maps to unsupported.
                    isWebOs -> "WebOS"
                    isRoku -> "Roku"
                    else -> ""
                }
            )
        }

        /**
         * Returns null when the URL cannot be parsed or has no host, because the URI parse failure
         * is caught.
         */
        fun extractHost(url: String): String? = runCatching { URI(url).host }.getOrNull()

        fun parseHeaders(response: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            response.lines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) return@forEach
                val idx = trimmed.indexOf(':')
                // Splitting at the first colon keeps values such as URLs intact; a status line
                // like "HTTP/1.1 200 OK" has no colon and is skipped.
                if (idx <= 0) return@forEach
                val key = trimmed.substring(0, idx).trim().lowercase(Locale.US)
                val value = trimmed.substring(idx + 1).trim()
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    // A repeated header overwrites the earlier one, so the last occurrence wins.
                    out[key] = value
                }
            }
            return out
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Device> = DeviceCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This field order must match the constructor argument order that DeviceCreator reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(ip)
        dest.writeString(location)
        dest.writeInt(port)
        dest.writeString(manufacturer)
        dest.writeString(model)
        dest.writeString(friendlyName)
        dest.writeString(OS)
    }

    class DeviceCreator : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            // The reads follow writeToParcel order, and the !! assertions rely on writeToParcel
            // writing only non-null String fields.
            return Device(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}
