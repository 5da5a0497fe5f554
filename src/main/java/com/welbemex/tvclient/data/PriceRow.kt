/*
 * Models one price entry and turns its mode and duration into a short label. For example, 120
 * minutes gives "2 jam" and 90 minutes gives "90 menit".
 */
package com.welbemex.tvclient.data

data class PriceRow(
    val name: String,
    val price: Long,
    val durationMinutes: Int = 0,
    val mode: String = "",
) {
    fun subtitle(): String = when {
        mode == "open_time" -> "per jam"
        durationMinutes >= 60 && durationMinutes % 60 == 0 ->
            "${durationMinutes / 60} jam"
        durationMinutes > 0 -> "$durationMinutes menit"
        else -> ""
    }
}
