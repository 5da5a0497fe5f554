/*
 * Builds an immutable snapshot of the lock-screen display settings from a JSON object. `fromJson`
 * reads each field with org.json `opt*` getters, so a missing key falls back to the same default
 * as the constructor, or to an empty string for plain `optString`. The price and promo arrays are
 * turned into `PriceRow` lists by `rowsFromJson`.
 */
package com.welbemex.tvclient.data

import org.json.JSONObject

/** Snapshot tampilan kunci. */
data class LockInfo(
    val storeName: String = "",
    val branchName: String = "",
    val branchPhone: String = "",
    val unitName: String = "",
    val idleMessage: String = "Silakan hubungi kasir untuk mulai bermain",
    val clockMode: String = "always",
    val warnMinutes: Int = 5,
    val businessHours: String = "",
    val prices: List<PriceRow> = emptyList(),
    val promos: List<PriceRow> = emptyList(),
    // Tampilan layar kunci idle.
    val idleLayout: String = "info",
    val accent: String = "",
    val idleImage: String = "",
    // Layar sambutan.
    val welcomeEnabled: Boolean = true,
    val welcomeTitle: String = "",
    val welcomeSeconds: Int = 7,
    val welcomeImage: String = "",
) {
    /**
     * True only when the layout is "poster" and an idle image is set; "poster" with a blank
     * `idleImage` gives false.
     */
    val isPoster: Boolean get() = idleLayout == "poster" && idleImage.isNotBlank()

    companion object {
        // A missing or non-array key gives an empty list. Each element must be a JSON object, or
        // `getJSONObject` throws. A missing price or duration reads as 0.
        private fun rowsFromJson(obj: JSONObject, key: String): List<PriceRow> {
            val arr = obj.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val it = arr.getJSONObject(i)
                PriceRow(
                    name = it.optString("name"),
                    price = it.optLong("price"),
                    durationMinutes = it.optInt("duration_minutes", 0),
                    mode = it.optString("mode"),
                )
            }
        }

        // `welcomeSeconds` is clamped to 3..30: 60 becomes 30, 1 becomes 3, and a missing key
        // gives 7.
        fun fromJson(o: JSONObject): LockInfo = LockInfo(
            storeName = o.optString("store_name"),
            branchName = o.optString("branch_name"),
            branchPhone = o.optString("branch_phone"),
            unitName = o.optString("unit_name"),
            idleMessage = o.optString("idle_message", "Silakan hubungi kasir untuk mulai bermain"),
            clockMode = o.optString("clock_mode", "always"),
            warnMinutes = o.optInt("warn_minutes", 5),
            businessHours = o.optString("business_hours"),
            prices = rowsFromJson(o, "prices"),
            promos = rowsFromJson(o, "promos"),
            idleLayout = o.optString("idle_layout", "info"),
            accent = o.optString("accent"),
            idleImage = o.optString("idle_image"),
            welcomeEnabled = o.optBoolean("welcome_enabled", true),
            welcomeTitle = o.optString("welcome_title"),
            welcomeSeconds = o.optInt("welcome_seconds", 7).coerceIn(3, 30),
            welcomeImage = o.optString("welcome_image"),
        )
    }
}
