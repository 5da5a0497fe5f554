/*
 * Checks that detect matches case-insensitively in either string and falls back to GENERIC when
 * neither names a known maker.
 */
package app.tv.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TvDetectorTest {
    @Test
    public void detectMatchesManufacturerOrBrand() {
        assertEquals(TvBrand.TCL, TvDetector.detect("TCL", "tcl"));
        assertEquals(TvBrand.COOCAA, TvDetector.detect("Skyworth", "Coocaa"));
        assertEquals(TvBrand.CHANGHONG, TvDetector.detect("Sichuan CHANGHONG", "ch"));
        assertEquals(TvBrand.GENERIC, TvDetector.detect("Xiaomi", "Mi"));
    }
}
