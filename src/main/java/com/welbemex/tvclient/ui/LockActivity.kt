/*
 * Shows a full-screen cover over the TV that blocks most remote keys. On create it sends unpaired
 * devices to pairing. Otherwise it sets up immersive full screen and binds the last lock state and
 * stored info into LockView. Each resume re-applies the full-screen flags, tries lock task mode if
 * the app is device owner, asks LockService to refresh, and binds again. Five menu or info presses
 * in a row leave lock task and open setup, and an UNLOCK intent leaves lock task and moves the
 * task to the back.
 */
package com.welbemex.tvclient.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager

import com.welbemex.tvclient.R
import com.welbemex.tvclient.data.LockInfo
import com.welbemex.tvclient.data.LockState
import com.welbemex.tvclient.data.Prefs.INSTANCE as Prefs
import com.welbemex.tvclient.service.LockService
import com.welbemex.tvclient.system.TvAdminReceiver

import screen.TvScreensaver

import org.json.JSONObject

/**
 * Layar penuh yang MENUTUP televisi.
 */
class LockActivity : Activity() {

    /**
     * Set only on the paired path of onCreate, and refreshLockInfo needs it to be set first.
     */
    private lateinit var lockView: LockView
    /**
     * Counts menu or info presses in a row, and any other key resets it to zero.
     */
    private var tapCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before isPaired and before the Prefs reads in refreshLockInfo.
        Prefs.init(this)

        // Returning before setContentView is safe because an activity finished inside onCreate
        // does not reach onResume, so refreshLockInfo never touches the unset view.
        if (!Prefs.isPaired()) {
            startActivity(Intent(this, PairingActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_lock)
        lockView = findViewById(R.id.lock_view)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        TvScreensaver.requestOn(this)
        refreshLockInfo()
    }

    fun refreshLockInfo() {
        // Blank stored JSON becomes "{}", and any parse failure falls back to a default LockInfo,
        // so bindState always gets an info.
        val info = runCatching {
            LockInfo.fromJson(JSONObject(Prefs.lastInfoJson.ifBlank { "{}" }))
        }.getOrDefault(LockInfo())
        // With no state from LockService yet, the stored unit name is shown as "available".
        val state = LockService.lastState ?: LockState(
            unitName = Prefs.unitName,
            status = "available",
        )
        // An info with a blank unit name takes the stored one.
        lockView.bindState(
            state,
            if (info.unitName.isBlank()) info.copy(unitName = Prefs.unitName) else info,
            LockService.serverConnected,
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val swallowed = when (keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> {
                tapCount++
                if (tapCount >= 5) {
                    tapCount = 0
                    stopLockTaskIfActive()
                    startActivity(
                        Intent(this, if (Prefs.isPaired()) SetupActivity::class.java
                                 else PairingActivity::class.java)
                    )
                }
                true
            }
            else -> {
                tapCount = 0
                when (keyCode) {
                    // Only these four keys go to super. Back, navigation and all other keys are
                    // consumed.
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_POWER,
                    KeyEvent.KEYCODE_VOLUME_MUTE -> false // volume dan daya dibiarkan bawaan
                    else -> true
                }
            }
        }
        return if (swallowed) true else super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        current = this
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        enterKioskModeIfOwner()

        TvScreensaver.requestOn(this)
        // Asks LockService to refresh with the REFRESH action, but the bind below uses whatever is
        // already stored.
        startService(Intent(this, LockService::class.java).setAction("com.welbemex.tvclient.REFRESH"))
        refreshLockInfo()
    }

    override fun onPause() {
        // Clears the field only if it still points here, so a newer instance that has already
        // resumed is not wiped.
        if (current === this) current = null
        super.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // dikunci — jangan boleh kembali
    }

    private fun enterKioskModeIfOwner() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val admin = ComponentName(this, TvAdminReceiver::class.java)
        // Does nothing when the app is not device owner. Exceptions are only logged, so the
        // activity stays up without pinning.
        runCatching {
            if (dpm.isDeviceOwnerApp(packageName)) {
                // Allowlisting this package lets startLockTask pin the task without asking the
                // user.
                dpm.setLockTaskPackages(admin, arrayOf(packageName))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val filter = IntentFilter(Intent.ACTION_MAIN)
                        .apply {
                            addCategory(Intent.CATEGORY_HOME)
                            addCategory(Intent.CATEGORY_DEFAULT)
                        }
                    // Makes HomeAlias the persistent home handler, so the home key comes back to
                    // this app.
                    dpm.addPersistentPreferredActivity(
                        admin,
                        filter,
                        ComponentName(packageName, "com.welbemex.tvclient.ui.HomeAlias"),
                    )
                }
                startLockTask()
                Log.i(TAG, "kiosk (lock task) aktif")
            }
        }.onFailure { Log.w(TAG, "kiosk tidak aktif: ${it.message}") }
    }

    fun stopLockTaskIfActive() {
        runCatching {
            // lockTaskModeState needs API 23, so nothing is stopped on older versions, and errors
            // are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    stopLockTask()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == "com.welbemex.tvclient.UNLOCK") {
            stopLockTaskIfActive()
            // Dibuka: parkir sebagai tugas biasa di belakang.
            moveTaskToBack(true)
        }
    }

    companion object {
        private const val TAG = "JgrTvClient"

        /**
         * Volatile, so reads from other threads see the latest instance.
         */
        @Volatile var current: LockActivity? = null
    }
}
