package com.garbenor.moshafmurattal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ZIP بيكتبه الاختبار وبيتسلّم للشاشة كنتيجة الـ picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private static byte[] audio(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    private static File zip(Object... entries) throws Exception {
        File f = File.createTempFile("test", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
                z.closeEntry();
            }
        }
        return f;
    }

    private static void pick(MainActivity a, File zip) throws Exception {
        a.importZip.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        if (zip == null) shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        else shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        if (a.worker != null) a.worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importInstallsMatchedSurahsAndReportsTheRest() throws Exception {
        byte[] one = audio(5000, 1), two = audio(6000, 2);
        File z = zip("001.mp3", one, "rec/Al-Baqarah.mp3", two, "__MACOSX/._x.mp3", audio(5000, 3),
                "notes.txt", audio(10, 4), "Al-Fatihah.mp3", audio(5000, 5), "003.mp3", audio(100, 6));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(a, z);
        File dir = PlaybackService.audioDir(a);
        assertArrayEquals(one, Files.readAllBytes(new File(dir, "001.mp3").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(dir, "002.mp3").toPath()));
        assertFalse(new File(dir, "003.mp3").exists());
        String st = a.status.getText().toString();
        assertTrue(st, st.contains("اتضاف 2،") && st.contains("فشل 2،") && st.contains("اتجاهل 2 ")
                && st.contains("Al-Fatihah.mp3 — سورة مكررة") && st.contains("003.mp3 — الملف تالف أو فاضي"));
        assertTrue(a.rows[1].getText().toString().contains("موجودة"));
        assertEquals(0, a.getCacheDir().list().length);

        pick(a, z);
        assertTrue(a.status.getText().toString().contains("اتضاف 0، كان موجود 2،"));

        String before = a.status.getText().toString();
        pick(a, null);
        assertEquals(before, a.status.getText().toString());
    }

    @Test
    public void unpackReportsUnmatchedAndCancelLeavesNoPart() throws Exception {
        File dir = Files.createTempDirectory("audio").toFile();
        SurahZip.Result r = SurahZip.unpack(zip("intro.mp3", audio(5000, 1)), dir,
                MainActivity.ARABIC_NAMES, MainActivity.ENGLISH_NAMES, null);
        assertEquals(1, r.failed);
        assertEquals("intro.mp3 — الاسم مش متطابق مع سورة", r.unmatched.get(0));

        int[] calls = {0};
        r = SurahZip.unpack(zip("004.mp3", new byte[9 * 1024 * 1024]), dir,
                MainActivity.ARABIC_NAMES, MainActivity.ENGLISH_NAMES, (i, total, name) -> ++calls[0] > 1);
        assertTrue(r.cancelled);
        assertEquals(0, dir.list().length);
    }
}
