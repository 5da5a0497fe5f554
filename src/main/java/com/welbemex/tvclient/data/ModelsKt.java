/*
 * Formats seconds and money amounts as display text: a clock, a rupiah amount with dot grouping,
 * and a short hour/minute duration.
 */
package com.welbemex.tvclient.data;

import java.util.Arrays;

public final class ModelsKt {
    /**
     * Hours are not wrapped at 24, so 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    public static final String toClock(final long totalSeconds) {
        final long h = totalSeconds / 3600;
        final long m = (totalSeconds % 3600) / 60;
        final long s = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{h, m, s}, 3));
    }

    public static final String toRupiah(final long amount) {
        final StringBuilder sb = new StringBuilder(String.valueOf(amount));
        // Walks from the right in steps of three, so earlier insert points stay valid: 1234567
        // gives Rp 1.234.567. For negatives the loop stops at index 1 so no dot follows the minus:
        // -123456 gives Rp -123.456.
        for (int i = sb.length() - 3; i > (amount < 0 ? 1 : 0); i -= 3) {
            sb.insert(i, '.');
        }
        return "Rp " + sb;
    }

    /**
     * Seconds are dropped and minutes are padded only after hours: 3725 gives 1j 02m, 125 gives
     * 2m.
     */
    public static final String toShortDuration(final long totalSeconds) {
        final long h = totalSeconds / 3600;
        final long m = (totalSeconds % 3600) / 60;
        if (h > 0) {
            return String.format("%dj %02dm", Arrays.copyOf(new Object[]{h, m}, 2));
        }
        return String.format("%dm", Arrays.copyOf(new Object[]{m}, 1));
    }
}
