/*
 * Runs the pen pairing screen: it starts pairing through the view model and keeps an animation
 * running while it waits. View-model LiveData drives the UI: the scanning text gives way to
 * connecting and retry text, errors open a dialog, and a paired device id hands off to
 * PenSelectionActivity. A scan-off panel with Bluetooth-permission, Bluetooth-off, location-off
 * and location-permission controls is re-evaluated on resume and on Bluetooth state changes, and
 * below Android 12 on location service changes. While that panel shows, an arrow bounces. Errors,
 * quit and back all restart auto scan before the screen closes.
 */
package com.dortaria.mallya.view.pairing

import android.Manifest
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityOptions
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dortaria.mallya.R
import com.dortaria.mallya.eventmanager.Ble
import com.dortaria.mallya.utils.BluetoothStateUtils
import com.dortaria.mallya.utils.LocationSettingsUtils
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.components.BleDisabledView
import com.dortaria.mallya.view.components.BluetoothPermissionBanner
import com.dortaria.mallya.view.components.LocationBanner
import com.dortaria.mallya.view.components.LocationPermissionBanner
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.penselection.SelectionSourceActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.pairing.PairingViewModel
import com.dortaria.mallya.viewmodel.utils.BluetoothStateLiveData
import com.dortaria.mallya.viewmodel.utils.LocationServiceLiveData

/**
 * The generic argument makes the inherited viewModel a PairingViewModel, so the pairing LiveData
 * and scan calls below are typed.
 */
class PairingActivity : DortariaActivity<PairingViewModel>() {

    //region Variables
    private lateinit var animationView: PairingAnimationView
    /**
     * Panel shown when any precondition for scanning is unmet; setScanOffView is the only place
     * that toggles it.
     */
    private lateinit var scanOffView: View
    /**
     * Null until the scan-off panel is first shown; kept so every refresh, onStop and the
     * all-clear branch can cancel the running bounce.
     */
    private var arrowAnimator: ObjectAnimator? = null
    //endregion

    //region Override

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pairing)
        scanOffView = findViewById<LinearLayout>(R.id.scan_disabled_view)

        findViewById<BleDisabledView>(R.id.ble_off_button).setSafeClickListener(::onBleViewClicked)

        findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).setSafeClickListener(
            ::onBlePermissionBannerClicked
        )

        findViewById<LocationBanner>(R.id.location_off_banner).setSafeClickListener(::onLocationBannerClick)


        findViewById<LocationPermissionBanner>(R.id.locationPermissionBannerPairing).setSafeClickListener(::onLocationPermissionBannerClick)

        appBarTitle = getString(R.string.pairing_titleLabel)
        findViewById<TextView>(R.id.rightTextView).text =
            getString(R.string.pairing_quitButtonText)
        findViewById<TextView>(R.id.rightTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.rightTextView).setSafeClickListener(::onQuitButtonClick)
        setUpAppBar()

        animationView = findViewById(R.id.animationView)

        // This observer is removed in onPairedDeviceId, so a paired id opens PenSelectionActivity
        // once per screen.
        viewModel.pairedDeviceId.observe(this) { deviceId ->
            onPairedDeviceId(deviceId)
        }

        // observe takes a LifecycleOwner lambda here, so delivery still follows this activity's
        // lifecycle. On error, scanning switches to auto mode and stops, and the connecting text
        // is hidden before the dialog shows the message; OK restarts auto scan and closes the
        // screen.
        viewModel.errorHandle.observe({ lifecycle }) {

            viewModel.switchToAutoScanAndStopScan()
            animationView.stopAnimation()
            findViewById<LinearLayout>(R.id.connectingTextLayout).visibility = View.GONE
            AlertDialog.Builder(this@PairingActivity).apply {
                setTitle(R.string.pairing_alertTitle)
                setMessage(it)
                setPositiveButton(R.string.common_ok) { _, _ ->
                    viewModel.startAutoScan()
                    supportFinishAfterTransition()
                }
            }.show()
        }

        // Swaps the scanning texts for the connecting layout, with the device id filled into the
        // string.
        viewModel.currentPairingDeviceId.observe({ lifecycle })
        {
            findViewById<TextView>(R.id.connectingTextView).text =
                getString(R.string.pairing_connectingText, it)
            findViewById<TextView>(R.id.scanningTextView).visibility = View.GONE
            findViewById<TextView>(R.id.scanningInfoTextView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.connectingTextLayout).visibility = View.VISIBLE
        }

        // Zero failures shows nothing; otherwise the shown number is one above the count, so a
        // count of 1 displays 2.
        viewModel.pendingConnectionFailCount.observe({ lifecycle }) { failCount ->
            if (failCount > 0) {
                findViewById<TextView>(R.id.retryCountTextView).text =
                    getString(R.string.pairing_connectionRetry, failCount + 1)
                findViewById<TextView>(R.id.retryCountTextView).visibility = View.VISIBLE
            }
        }

        // From Android 12 location is not a scan precondition, so both location banners stay
        // hidden and location service changes are not observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            findViewById<LocationBanner>(R.id.location_off_banner).visibility = View.GONE
            findViewById<LocationPermissionBanner>(R.id.locationPermissionBannerPairing).visibility =
                View.GONE
        } else {
            LocationServiceLiveData.get(this)
                .observe({ lifecycle })
                {
                    setScanOffView()
                }
        }

        BluetoothStateLiveData.get(this)
            .observe({ lifecycle })
            {
                setScanOffView()
            }

        // Pairing starts only after every observer above is attached.
        viewModel.startPairing()
    }

    /**
     * Full quick start wins when both extras are true; with neither set, the source is Unknown.
     */
    private fun onPairedDeviceId(deviceId: String?) {
        val isComeFromNavigationActivity =
            intent.getBooleanExtra(
                "isComeFromNavigationActivity",
                false
            )
        val isComeFromFullQuickStart =
            intent.getBooleanExtra("isComeFromFullQuickStart", false)

        val penSelectionActivityIntent =
            Intent(
                applicationContext,
                PenSelectionActivity::class.java
            )

        penSelectionActivityIntent.putExtra(
            "selectionSourceActivity",
            when {
                isComeFromFullQuickStart -> SelectionSourceActivity.Quickstart
                isComeFromNavigationActivity -> SelectionSourceActivity.Navigation
                else -> SelectionSourceActivity.Unknown
            }.value
        )
        penSelectionActivityIntent.putExtra(
            "deviceId",
            deviceId
        )

        // Detaching first stops a later pairedDeviceId value from launching a second selection
        // screen.
        viewModel.pairedDeviceId.removeObservers(this)
        animationView.stopAnimation()

        startActivity(
            penSelectionActivityIntent,
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    override fun onResume() {
        super.onResume()
        // Re-checking on every resume also restarts the arrow bounce that onStop cancels.
        setScanOffView()
    }

    private fun setScanOffView() {
        // All three must hold: BLE permissions, Bluetooth on, and location on or Android 12+. For
        // example, Bluetooth off on Android 13 fails the check and the panel shows.
        if (Ble.instance.checkBlePermissions() && BluetoothStateUtils.get()
                .isBleEnabled(this) && (LocationSettingsUtils.get().isLocationEnabled(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ) {
            scanOffView.visibility = View.GONE

            arrowAnimator?.cancel()
        } else {
            // Here we check Ble setting and Location Setting,
            // and show the option if the setting is disabled

            if (!BluetoothStateUtils.get().hasBluetoothPermission(this)) {
                findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).visibility =
                    View.VISIBLE
                findViewById<BleDisabledView>(R.id.ble_off_button).visibility = View.GONE
            } else {
                if (BluetoothStateUtils.get().isBleEnabled(this)) {
                    findViewById<BleDisabledView>(R.id.ble_off_button).visibility = View.GONE
                } else {
                    findViewById<BleDisabledView>(R.id.ble_off_button).visibility = View.VISIBLE
                }
                findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).visibility =
                    View.GONE
            }
            // Below Android 12 the two location banners are set independently, so both can show at
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                findViewById<LocationBanner>(R.id.location_off_banner).visibility =
                    if (LocationSettingsUtils.get().isLocationEnabled(this)) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                findViewById<LocationPermissionBanner>(R.id.locationPermissionBannerPairing).visibility =
                    if (!LocationSettingsUtils.get().isLocationAuthorized(this)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

            //region Animation

            // Animates the attention image
            arrowAnimator?.cancel()
            // Any previous bounce is cancelled first, so repeated refreshes never stack animators.
            // Keyframes move translationY from 50 up to -50 at 40%, down to 40 at 90% and back to
            // 50. Over 2000 ms that is a rise of 800 ms, a fall of 1000 ms and a 200 ms settle.
            // Because the first and last values match, each loop starts where the last one ended.
            val translationAnimation = PropertyValuesHolder.ofKeyframe(
                "translationY", Keyframe.ofFloat(0f, 50f),
                Keyframe.ofFloat(0.4f, -50f), Keyframe.ofFloat(0.9f, 40f),
                Keyframe.ofFloat(1f, 50f)
            )

            val animator = ObjectAnimator.ofPropertyValuesHolder(
                findViewById<ImageView>(R.id.upArrowImage),
                translationAnimation
            )
            arrowAnimator = animator

            animator.run {
                // Runs until cancelled by a later refresh, the all-clear branch or onStop.
                repeatCount = ObjectAnimator.INFINITE
                duration = 2000
                interpolator = LinearInterpolator()
                start()
            }

            //endregion
            scanOffView.visibility = View.VISIBLE
        }
    }

    /**
     * Fires only for the off button while Bluetooth is still disabled; it asks the system to
     * enable Bluetooth under request code 999.
     */
    fun onBleViewClicked(view: View) {
        if (view.id == findViewById<BleDisabledView>(R.id.ble_off_button).id && !BluetoothStateUtils.get()
                .isBleEnabled(this)
        ) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 999)
        }
    }

    /**
     * The banner receives whether permission is still missing, plus this activity, to decide what
     * its dialog does.
     */
    fun onBlePermissionBannerClicked(view: View) {
        findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).openPermissionDialog(
            !BluetoothStateUtils.get().hasBluetoothPermission(this), this
        )
    }

    /**
     * Passes whether location services are currently off.
     */
    fun onLocationBannerClick(view: View) {
        findViewById<LocationBanner>(R.id.location_off_banner).openSettingsDialog(
            !LocationSettingsUtils.get().isLocationEnabled(this)
        )
    }

    /**
     * Passes whether location permission is still missing, plus this activity.
     */
    fun onLocationPermissionBannerClick(view: View) {
        findViewById<LocationPermissionBanner>(R.id.locationPermissionBannerPairing).openPermissionDialog(
            !LocationSettingsUtils.get().isLocationAuthorized(this), this
        )
    }

    /**
     * Pairs with stopAnimation in onStop, back, quit, error and pairing completion.
     */
    override fun onStart() {
        super.onStart()
        animationView.startAnimation()
    }

    /**
     * Auto scan is restarted before leaving, so scanning resumes after pairing is abandoned.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        animationView.stopAnimation()
        viewModel.startAutoScan()
        supportFinishAfterTransition()
        returnHomeWithNoHistory()
    }

    override fun onStop() {
        super.onStop()
        animationView.stopAnimation()
        // onResume starts it again while the scan-off panel is shown.
        arrowAnimator?.cancel()
    }

    /**
     * Callers arriving from the full quick start always land on the help tab, whatever tabStateId
     * was asked for.
     */
    override fun returnHomeWithNoHistory(tabStateId: Int?) {
        if (intent.getBooleanExtra("isComeFromFullQuickStart", false))
            super.returnHomeWithNoHistory(NavigationActivity.TabState.HELP_TAB_STATE.id)
        else
            super.returnHomeWithNoHistory(tabStateId)
    }

    /**
     * Same exit path as back, guarded so only the app-bar text view triggers it.
     */
    fun onQuitButtonClick(view: View) {
        if (view.id == findViewById<TextView>(R.id.rightTextView).id) {
            animationView.stopAnimation()
            viewModel.startAutoScan()
            supportFinishAfterTransition()
            returnHomeWithNoHistory()
        }
    }

    //endregion

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read. An empty array gives null, which falls to the else
        // branch. Below Android 12 that null also fails the DENIED check, so no dialog opens.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            viewModel.startPairing()
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
                    findViewById<LocationPermissionBanner>(R.id.locationPermissionBannerPairing).openMessageDialog(
                        !LocationSettingsUtils.get().isLocationAuthorized(this)
                    )
                }
            } else {
                // On Android 12+ only the first permission is inspected. A denied BLUETOOTH_SCAN
                // or BLUETOOTH_CONNECT opens the Bluetooth banner's message dialog, and any other
                // first permission is ignored.
                if (permissions.isNotEmpty()) {
                    if ((permissions[0] == Manifest.permission.BLUETOOTH_SCAN) && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
                        findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).openMessageDialog(
                            !BluetoothStateUtils.get().hasBluetoothPermission(this)
                        )
                    } else if (permissions[0] == Manifest.permission.BLUETOOTH_CONNECT) {
                        if (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
                            findViewById<BluetoothPermissionBanner>(R.id.ble_permission_banner).openMessageDialog(
                                !BluetoothStateUtils.get().hasBluetoothPermission(this)
                            )
                        }
                    }
                }
            }
        }
    }
}
