/*
 * Robolectric tests for three helpers. RuntimeHelpers' null checks produce exceptions that name
 * the calling method and whose traces start at the caller. ParcelWriter's field headers are
 * written and then found again by skipToField, including a scan past a last field with no data.
 * DelimitedRangesSequence splits on commas with limits and out-of-range starts.
 */
package app.util;

import static org.junit.Assert.*;

import android.os.Parcel;
import app.parcel.ParcelWriter;
import c0.DelimitedRangesSequence;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void nullChecksBlameTheCaller() {
        // Non-zero arguments pass silently; 0 makes both helpers throw.
        RuntimeHelpers.throwIfNull(1);
        RuntimeHelpers.throwIfNullParam(1, "p");
        try {
            RuntimeHelpers.throwIfNullParam(0, "p");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method "
                    + getClass().getName() + ".nullChecksBlameTheCaller, parameter p", e.getMessage());
            // The top frame is the test method, so the helper's own frames are removed from the
            // trace.
            assertEquals("nullChecksBlameTheCaller", e.getStackTrace()[0].getMethodName());
        }
        try {
            RuntimeHelpers.throwIfNull(0);
            fail();
        } catch (NullPointerException e) {
            assertEquals(getClass().getName(), e.getStackTrace()[0].getClassName());
        }
    }

    @Test
    public void parcelFieldHeadersAreFoundAgain() throws Exception {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        // Each header is followed by its data written straight to the parcel. Field 5 gets a
        // header and no data.
        writer.writeFieldHeader(1);
        parcel.writeInt(11);
        writer.writeFieldHeader(3);
        parcel.writeString("three");
        writer.writeFieldHeader(5);
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.skipToField(3));
        assertEquals("three", parcel.readString());
        parcel.setDataPosition(0);
        reader = new ParcelWriter(parcel);
        assertTrue(reader.skipToField(1));
        assertEquals(11, parcel.readInt());
        // No field 2 was written, so the scan reports false.
        assertFalse(reader.skipToField(2));
        // The last field's size is still 0: a scan past it must stop at the end, not spin there.
        ParcelWriter last = reader;
        // A daemon thread with a 10 s limit makes an endless scan fail the test instead of hanging
        // the run.
        FutureTask<Boolean> scan = new FutureTask<>(() -> last.skipToField(7));
        Thread thread = new Thread(scan);
        thread.setDaemon(true);
        thread.start();
        assertFalse(scan.get(10, TimeUnit.SECONDS));
        parcel.recycle();
    }

    private static List<String> split(CharSequence input, int start, int limit) {
        // Finds the next comma from the given position and returns its index with length 1, or
        // null when there is none.
        Function2<CharSequence, Integer, Pair<Integer, Integer>> comma = (s, from) -> {
            int i = s.toString().indexOf(',', from);
            return i < 0 ? null : new Pair<>(i, 1);
        };
        Iterator<kotlin.ranges.IntRange> it = new DelimitedRangesSequence(input, start, limit, comma).iterator();
        List<String> out = new ArrayList<>();
        while (it.hasNext() && it.hasNext()) out.add(it.next().toString());
        return out;
    }

    @Test
    public void rangesBetweenDelimiters() {
        // Ranges are inclusive, so the empty field between the two commas is 4..3. With limit 2
        // the last range runs to the end: 2..5.
        assertEquals(Arrays.asList("0..0", "2..2", "4..3", "5..5"), split("a,b,,c", 0, 0));
        assertEquals(Arrays.asList("0..0", "2..5"), split("a,b,,c", 0, 2));
        // A negative start acts like 0. A start past the end gives a single empty range, 3..2.
        assertEquals(Arrays.asList("0..0", "2..2"), split("a,b", -5, 0));
        assertEquals(Arrays.asList("3..2"), split("a,b", 9, 0));
    }
}
