/*
 * Holds one unit's lock status parsed from JSON and estimates its timers locally. The receivedAt
 * default stamps the monotonic clock when the object is built, so remainingNow and elapsedNow add
 * the whole seconds passed since then, and only while status is "active".
 */
package com.welbemex.tvclient.data

import android.os.SystemClock
import org.json.JSONObject

/**
 * Snapshot status unit. `remainingNow()` dan `elapsedNow()` extrapolate lokal:
 * client menghitung waktu sendiri dari detik terakhir + elapsedRealtime sejak diterima.
 */
data class LockState(
    val unitId: Long = 0,
    val unitName: String = "",
    val status: String = "available",
    val locked: Boolean = true,
    val mode: String = "",
    val packageName: String = "",
    val customerName: String = "",
    val remainingSeconds: Long = 0,
    val remainingMinutes: Long = 0,
    val elapsedSeconds: Long = 0,
    val overtimeSeconds: Long = 0,
    val reason: String = "",
    // Diisi client saat menerima, supaya extrapolate bisa pakai jam lokal.
    val receivedAt: Long = SystemClock.elapsedRealtime(),
) {
    /**
     * Counts down by whole seconds and stops at zero. For example, 90 received 2.5 s ago gives 90
     * - 2 = 88. Any status other than active returns 0.
     */
    fun remainingNow(): Long {
        if (!isPlaying) return 0L
        val deltaSec = (SystemClock.elapsedRealtime() - receivedAt) / 1000
        val rem = remainingSeconds - deltaSec
        return if (rem >= 0) rem else 0L
    }

    /**
     * A status other than active keeps the received value instead of returning 0. An active one
     * keeps growing with no cap.
     */
    fun elapsedNow(): Long {
        if (!isPlaying) return elapsedSeconds
        val deltaSec = (SystemClock.elapsedRealtime() - receivedAt) / 1000
        return elapsedSeconds + deltaSec
    }

    val isPlaying: Boolean get() = status == "active"

    /**
     * Any unlisted status, including "active", falls back to the available headline.
     */
    fun headline(): String = when (status) {
        "maintenance" -> "MAINTENANCE"
        "timeout" -> "WAKTU HABIS"
        "rented" -> "DISEWA KELUAR"
        else -> "TERSEDIA"
    }

    companion object {
        /**
         * receivedAt is not read from the JSON, so it is stamped when this runs. Missing status
         * and locked keys take the same defaults as the constructor.
         */
        fun fromJson(o: JSONObject): LockState = LockState(
            unitId = o.optLong("unit_id"),
            unitName = o.optString("unit_name"),
            status = o.optString("status", "available"),
            locked = o.optBoolean("locked", true),
            mode = o.optString("mode"),
            packageName = o.optString("package_name"),
            customerName = o.optString("customer_name"),
            remainingSeconds = o.optLong("remaining_seconds"),
            remainingMinutes = o.optLong("remaining_minutes"),
            elapsedSeconds = o.optLong("elapsed_seconds"),
            overtimeSeconds = o.optLong("overtime_seconds"),
            reason = o.optString("reason"),
        )
    }
}
