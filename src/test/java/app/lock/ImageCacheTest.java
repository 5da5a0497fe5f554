/*
 * Robolectric tests of ImageCache against a local MockWebServer. download writes an id-hash file
 * and skips keys that are in flight or already on disk. It removes other hashes of the same id,
 * leaves other ids alone, and calls back once on the main thread. A failed download releases its
 * pending key and leaves no file. get decodes large images sampled and memoises per hash, and a
 * blank hash evicts the id.
 */
package app.lock;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Looper;
import com.welbemex.tvclient.data.Prefs;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final MockWebServer server = new MockWebServer();
    private final List<Boolean> onMain = new ArrayList<>();
    /**
     * Records, for each callback, whether it ran on the main looper; the list length counts
     * callbacks.
     */
    private final Function0<Unit> listener = () -> {
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() throws Exception {
        // ImageCache keeps static state that would carry over between tests.
        ImageCache.pending.clear();
        ImageCache.memory.clear();
        // Port 0 lets the OS choose a free port. The Prefs URL then points downloads at this
        // server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Prefs.INSTANCE.setServerUrl("http://127.0.0.1:" + server.getPort());
        Prefs.INSTANCE.setToken("tok");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s. Each round runs queued main-looper tasks, since
        // Robolectric runs them only when the looper is idled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File file(String name) {
        return new File(ImageCache.dir, name);
    }

    private static void png(String name, int w, int h) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file(name));
    }

    @Test
    public void downloadStoresFileAndNotifiesOnMain() throws Exception {
        // A stale hash for id 7 and a file for id 8, to check which ones the download removes.
        Files.write(file("7-old").toPath(), new byte[1]);
        Files.write(file("8-x").toPath(), new byte[1]);
        server.enqueue(new MockResponse().setBody("IMG"));
        ImageCache.download("7", "ab", listener);
        ImageCache.download("7", "ab", listener); // in flight: skipped
        waitFor(() -> !onMain.isEmpty());
        ImageCache.download("7", "ab", listener); // on disk: skipped
        assertEquals(Arrays.asList(true), onMain);
        assertEquals("IMG", new String(Files.readAllBytes(file("7-ab").toPath())));
        // Neither the temporary .part file nor the old hash of the same id remains.
        assertFalse(file("7-ab.part").exists() || file("7-old").exists());
        assertTrue(file("8-x").exists());
        RecordedRequest req = server.takeRequest();
        // The request path carries the id, not the hash.
        assertEquals("/api/tv/media/7", req.getPath());
        assertEquals("tok", req.getHeader("X-TV-Token"));
        assertEquals("3.3.0", req.getHeader("X-TV-Version"));
        // A single request proves the in-flight and on-disk calls made none.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedDownloadFreesKeyAndStoresNothing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        ImageCache.download("7", "ab", listener);
        waitFor(() -> server.getRequestCount() == 1 && ImageCache.pending.isEmpty());
        server.shutdown(); // the retry now meets a refused connection
        ImageCache.download("7", "ab", listener);
        // Still pending right after the call returns, which shows the request runs asynchronously.
        assertFalse(ImageCache.pending.isEmpty());
        waitFor(ImageCache.pending::isEmpty);
        // Neither the 500 nor the refused connection produced a callback.
        assertTrue(onMain.isEmpty());
        assertFalse(file("7-ab").exists() || file("7-ab.part").exists());
    }

    @Test
    public void getDecodesSampledOncePerHashAndBlankHashEvicts() throws Exception {
        png("7-a", 4000, 3000);
        png("7-b", 10, 20);
        Bitmap big = ImageCache.get("7", "a");
        // The 4000×3000 image comes back halved to 2000×1500. The 10×20 image below keeps its full
        // size.
        assertEquals(2000, big.getWidth());
        assertEquals(1500, big.getHeight());
        // The second get returns the very same Bitmap from memory.
        assertSame(big, ImageCache.get("7", "a"));
        assertEquals(20, ImageCache.get("7", "b").getHeight());
        // A hash with no file on disk gives null.
        assertNull(ImageCache.get("7", "c"));
        Files.write(file("8-a").toPath(), new byte[1]);
        ImageCache.download("7", " ", listener); // blank hash: evict id 7, no request
        assertFalse(file("7-a").exists() || file("7-b").exists() || ImageCache.memory.containsKey("7"));
        assertTrue(file("8-a").exists());
        // The blank hash is handled locally without contacting the server.
        assertEquals(0, server.getRequestCount());
    }
}
