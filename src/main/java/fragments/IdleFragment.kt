package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.discovery.DiscoveryManager
import device.DeviceInfo
import k.h.a.n.Discovery.Device
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Shown while the remote has no TV: the Android TV picker. It lists the Android TVs that the
 * app's discovery finds while it is shown, and reports the one picked to its host activity,
 * which implements Listener.
 */
class IdleFragment : Fragment() {

    /**
     * The host's side of the connection flow that starts here: a TV is picked, then pairing may
     * follow. Pairing itself runs in ClientListenerService and reaches the host through its
     * ClientCallback (onPairingRequired, onPaired), so nothing calls the three pairing hooks.
     */
    interface Listener {
        fun onDeviceSelected(info: DeviceInfo)

        fun onPairingStarted()

        fun onPairingCodeRequested()

        fun onPairingCompleted()
    }

    private val scope = MainScope()
    private var scan: Job? = null
    /** A stop still under way; the next scan starts after it. */
    private var stop: Job? = null
    private var list: LinearLayout? = null
    private var status: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        column.addView(TextView(context).apply {
            text = "Select your Android TV"
            textSize = 20f
        })
        status = TextView(context).also { column.addView(it) }
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(list)
        return ScrollView(context).apply { addView(column) }
    }

    override fun onResume() {
        super.onResume()
        val discovery = DiscoveryManager.getInstance(requireContext()).discovery
        val pending = stop
        scan = scope.launch {
            pending?.join()
            discovery.start()
            discovery.devices.collect { devices -> show(devices.filter { it.deviceOS == Device.OsType.android }) }
        }
    }

    override fun onPause() {
        scan?.cancel()
        val discovery = DiscoveryManager.getInstance(requireContext()).discovery
        stop = scope.launch { discovery.stopScanning(false) }
        super.onPause()
    }

    private fun show(devices: List<Device>) {
        val list = list ?: return
        status?.text = if (devices.isEmpty()) "Searching for Android TVs on your Wi-Fi\u2026" else ""
        list.removeAllViews()
        for (device in devices) {
            val name = device.friendlyName.ifBlank { device.name }
            list.addView(TextView(list.context).apply {
                text = name
                textSize = 18f
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(0, pad, 0, pad)
                setOnClickListener {
                    (activity as Listener).onDeviceSelected(
                        DeviceInfo(name, device.ip, device.port, "_androidtvremote2._tcp.")
                    )
                }
            })
        }
    }
}
