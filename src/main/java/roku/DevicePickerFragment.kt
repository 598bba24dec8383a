/*
 * Shows the devices that the app's discovery finds, keeping only those whose OS type is roku. A
 * tap stores the device's IP in the companion deviceIp and removes the fragment. onCreateView
 * wires a two-line adapter, then starts a main-thread coroutine that refills the list on every
 * emission of the discovery devices flow, then starts scanning. onDestroyView cancels that
 * coroutine and stops scanning in a separate scope.
 */
package roku

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.discovery.DiscoveryManager
import cysalin.tvremote.philips.R
import k.h.a.n.Discovery.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Lists the Roku devices discovery finds; the one picked sets [deviceIp] and the picker leaves,
 * uncovering the remote. Discovery runs while the list is shown.
 */
class DevicePickerFragment : Fragment() {
    private var scope: CoroutineScope? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.roku_picker, container, false)
        val searching = view.findViewById<TextView>(R.id.roku_searching)
        // The second line joins manufacturer and model with a dot and skips blank parts. For
        // example, "A" and "B" give "A · B", while "A" and "" give just "A".
        val adapter = object : ArrayAdapter<Device>(inflater.context, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val device = getItem(position)!!
                row.findViewById<TextView>(android.R.id.text1).text = device.name
                row.findViewById<TextView>(android.R.id.text2).text =
                    listOf(device.manufacturer, device.model).filter { it.isNotBlank() }.joinToString(" · ")
                return row
            }
        }
        val list = view.findViewById<ListView>(R.id.roku_devices)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            deviceIp = adapter.getItem(position)!!.ip
            // deviceIp is set before the removal is committed, so any code that reads it once the
            // picker is gone finds the new address.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }

        val discovery = DiscoveryManager.getInstance(inflater.context).discovery
        scope = MainScope().apply {
            launch {
                // Each emission is the whole device list, so the adapter is cleared and refilled
                // rather than appended to. The searching label stays visible while the filtered
                // list is empty.
                discovery.devices.collect { devices ->
                    adapter.clear()
                    adapter.addAll(devices.filter { it.deviceOS == Device.OsType.roku })
                    searching.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
                }
            }
        }
        discovery.start()
        return view
    }

    override fun onDestroyView() {
        // Cancelling stops the collector, so it no longer writes to the adapter and label of the
        // destroyed view.
        scope?.cancel()
        val discovery = DiscoveryManager.getInstance(requireContext()).discovery
        // Not tied to this view: the stop must outlive it.
        CoroutineScope(Dispatchers.Main).launch { discovery.stopScanning(false) }
    }

    companion object {
        /** The picked Roku's address; the remote sends its keys there. */
        @JvmField
        var deviceIp: String? = null
    }
}
