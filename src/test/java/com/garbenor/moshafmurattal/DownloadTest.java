package com.garbenor.moshafmurattal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** خادم HTTP محلي على 127.0.0.1 بدل خادم التحميل. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    /** المسار → {كود, نوع المحتوى, الجسم, Content-Length المعلن أو -1 لطوله الحقيقي}. */
    private final Map<String, Object[]> routes = new HashMap<>();
    private boolean honourRange = true;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Object[] r = routes.get(ex.getRequestURI().getPath());
            if (r == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            byte[] body = (byte[]) r[2];
            int code = (Integer) r[0];
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && honourRange && code == 200) {
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(body, from, body.length);
                code = 206;
            }
            ex.getResponseHeaders().set("Content-Type", (String) r[1]);
            long length = (Long) r[3] >= 0 ? (Long) r[3] : body.length;
            ex.sendResponseHeaders(code, length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException shortBody) {
                throw new RuntimeException(shortBody); // the server then drops the connection
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body, long length) {
        routes.put(path, new Object[]{200, type, body, length});
    }

    private static byte[] audio(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed);
        b[0] = 'I'; b[1] = 'D'; b[2] = '3';
        return b;
    }

    private MainActivity pressDownload(String url) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.link.setText(url);
        a.download.performClick();
        if (a.worker != null) a.worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void listOfLinksDownloadsEachSurah() throws Exception {
        byte[] one = audio(100_000, 1), two = audio(150_000, 2);
        serve("/r/001.mp3", "audio/mpeg", one, -1);
        serve("/r/Al-Baqarah.mp3", "audio/mpeg", two, -1);
        serve("/r/list.txt", "text/plain", "001.mp3\n\n  Al-Baqarah.mp3\nreadme.mp3\n".getBytes("UTF-8"), -1);
        MainActivity a = pressDownload(base + "/r/list.txt");
        File dir = PlaybackService.audioDir(a);
        assertArrayEquals(one, Files.readAllBytes(new File(dir, "001.mp3").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(dir, "002.mp3").toPath()));
        String st = a.status.getText().toString();
        assertTrue(st, st.startsWith("نزل 2 ملف.") && st.contains("readme.mp3"));
        assertTrue(a.rows[1].getText().toString().contains("موجودة"));
        assertEquals(base + "/r/list.txt", a.getSharedPreferences("settings", 0).getString("list_url", ""));
    }

    @Test
    public void emptyFieldOrMissingListFetchesNothing() throws Exception {
        MainActivity a = pressDownload("  ");
        assertNull(a.worker);
        assertTrue(a.status.getText().toString().contains("اكتب رابط"));
        a = pressDownload(base + "/missing.txt");
        assertTrue(a.status.getText().toString().contains("مش قادر أجيب القائمة"));
        assertEquals(0, PlaybackService.audioDir(a).list().length);
    }

    private File target(String name) throws Exception {
        return new File(Files.createTempDirectory("dl").toFile(), name);
    }

    private static void write(File f, byte[] b, int len) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b, 0, len); }
    }

    @Test
    public void partIsResumedByRangeOrRestartedWhenRangeIgnored() throws Exception {
        byte[] body = audio(200_000, 3);
        body[70_000] = ' '; body[70_001] = '<'; // the resumed body starts like a tag
        // 0: 206 with its length, 1: Range ignored, 2: 206 chunked without Content-Length
        for (int mode = 0; mode < 3; mode++) {
            boolean range = mode != 1;
            honourRange = range;
            serve("/a.mp3", "audio/mpeg", body, mode == 2 ? 0 : -1);
            File t = target("001.mp3");
            write(new File(t.getPath() + ".part"), body, 70_000);
            AudioDownloader.Result r = AudioDownloader.fetch(base + "/a.mp3", t, null);
            assertTrue(r.error, r.ok);
            assertEquals(range ? 206 : 200, r.code);
            assertArrayEquals(body, Files.readAllBytes(t.toPath()));
            assertFalse(new File(t.getPath() + ".part").exists());
        }
    }

    @Test
    public void htmlShortBodyAndCancelFail() throws Exception {
        serve("/page.mp3", "text/plain", "\n <html><body>not found</body></html>".getBytes("UTF-8"), -1);
        File t = target("001.mp3");
        AudioDownloader.Result r = AudioDownloader.fetch(base + "/page.mp3", t, null);
        assertFalse(r.ok);
        assertTrue(r.error.contains("صفحة ويب"));
        assertFalse(t.exists() || new File(t.getPath() + ".part").exists());

        serve("/short.mp3", "audio/mpeg", audio(50_000, 4), 80_000);
        r = AudioDownloader.fetch(base + "/short.mp3", t, null);
        assertFalse(r.ok);
        assertFalse(t.exists());
        assertTrue(new File(t.getPath() + ".part").length() > 0);

        serve("/big.mp3", "audio/mpeg", audio(500_000, 5), -1);
        File c = target("002.mp3");
        r = AudioDownloader.fetch(base + "/big.mp3", c, (done, total) -> done >= 65536);
        assertTrue(r.cancelled);
        assertFalse(r.ok);
        assertFalse(c.exists());
        assertEquals(r.bytes, new File(c.getPath() + ".part").length());
    }

    @Test
    public void fetchTextIsNullOnNon200() {
        routes.put("/gone.txt", new Object[]{500, "text/plain", "x".getBytes(), -1L});
        assertNull(AudioDownloader.fetchText(base + "/gone.txt", 1024));
    }
}
