/*
 * Lists the Titan TVs that the shared discovery finds as buttons and sends keys to the one picked.
 * Picking a TV shuts down any earlier controller and builds a new PhilipsTVController for that
 * TV's address. The pair, PIN, check and unpair buttons, and every tagged key button, act through
 * withTv. withTv uses the current controller, or asks the user to pick a TV when there is none.
 * Discovery results are collected in a scope that runs on the main dispatcher and belongs to this
 * activity, and onDestroy cancels that scope.
 */
package cysalin.tvremote.philips.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.discovery.DiscoveryManager
import cysalin.tvremote.philips.R
import k.h.a.n.Discovery.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import philips.tv.PhilipsTVController
import philips.tv.PhilipsTVController.ConnectionState

/**
 * The Titan remote: lists the Philips TVs discovery finds, pairs with the one picked by the PIN it
 * shows, and sends it keys through PhilipsTVController.
 */
class Philips : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Cancelling the scope in
     * onDestroy ends the discovery collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var status: TextView
    /**
     * Stays null until a TV is picked; withTv checks it before every action.
     */
    private var controller: PhilipsTVController? = null

    private val pairing = object : PhilipsTVController.PairingCallback {
        override fun onPairingStarted() {
            status.text = "Enter the PIN the TV shows"
        }

        override fun onPaired(deviceId: String, authKey: String) {
            status.text = "Paired"
        }

        override fun onError(message: String) {
            status.text = message
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.philips_remote)
        status = findViewById(R.id.status)
        val pin = findViewById<EditText>(R.id.pin)
        val tvList = findViewById<LinearLayout>(R.id.tv_list)

        val discovery = DiscoveryManager.getInstance(this).discovery
        scope.launch {
            // Each emission is the whole device list, so the buttons are rebuilt from scratch and
            // a TV that drops out of the list loses its button.
            discovery.devices.collect { devices ->
                tvList.removeAllViews()
                devices.filter { it.deviceOS == Device.OsType.titan }.forEach { tv ->
                    tvList.addView(Button(this@Philips).apply {
                        text = tv.name
                        setOnClickListener { select(tv) }
                    })
                }
            }
        }
        discovery.start()

        findViewById<View>(R.id.pair).setOnClickListener { withTv { it.startPairing(pairing) } }
        findViewById<View>(R.id.submit_pin).setOnClickListener { withTv { it.submitPin(pin.text.toString().trim()) } }
        findViewById<View>(R.id.check).setOnClickListener {
            withTv {
                it.checkPaired { state ->
                    status.text = when (state) {
                        ConnectionState.OK -> "Paired and reachable"
                        ConnectionState.UNPAIRED -> "Not paired"
                        ConnectionState.UNREACHABLE -> "TV unreachable"
                    }
                }
            }
        }
        findViewById<View>(R.id.unpair).setOnClickListener {
            withTv {
                it.clearPairing()
                status.text = "Pairing cleared"
            }
        }
        bindKeys(findViewById(R.id.keys))
    }

    /** Each button whose tag names a command sends it. */
    private fun bindKeys(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i)
            if (view is ViewGroup) bindKeys(view)
            // Child groups are searched first, and any view without a String tag is skipped, so
            // only tagged views send commands.
            val command = view.tag as? String ?: continue
            view.setOnClickListener {
                // On success the status shows the pressed button's label, and on failure it shows
                // the controller's message.
                withTv { it.sendCommand(command, { status.text = "Sent ${(view as Button).text}" }) { message -> status.text = message } }
            }
        }
    }

    private fun select(tv: Device) {
        // Shuts down the previous controller before it is replaced, so at most one controller
        // stays live.
        controller?.shutdown()
        // JointSpace's usual port when the service gave none.
        val tvController = PhilipsTVController(this, tv.ip, if (tv.port == 0) 1926 else tv.port)
        controller = tvController
        // For example, a TV named "Den" with no stored pairing shows "Den: not paired, press
        // Pair".
        status.text = tv.name + if (tvController.isPaired()) ": paired" else ": not paired, press Pair"
    }

    private fun withTv(action: (PhilipsTVController) -> Unit) {
        // let returns Unit when a controller exists, so run and its prompt happen only when no TV
        // is picked.
        controller?.let(action) ?: run { status.text = "Pick a TV first" }
    }

    override fun onDestroy() {
        controller?.shutdown()
        scope.cancel()
        // isFinishing separates a real exit from a configuration change, so scanning stops only
        // when the user leaves.
        if (isFinishing) {
            val discovery = DiscoveryManager.getInstance(this).discovery
            // A fresh MainScope is used because the activity scope was cancelled above and could
            // not run the stop.
            MainScope().launch { discovery.stopScanning(false) }
        }
        super.onDestroy()
    }
}
