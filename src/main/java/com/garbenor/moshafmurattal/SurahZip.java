/*
 * Unpacks the audio entries of a ZIP archive into a directory, naming each output by the number
 * SurahMatcher.surahFor picks from the entry's base name and the two name arrays. unpack filters
 * out directories, isJunk names and non-audio entries, sorts the rest, and then copies each one to
 * a ".part" file that is renamed once the copy succeeds. Every outcome is tallied in a Result. A
 * Progress callback can cancel before each entry and during long copies. cleanParts removes
 * leftover ".part" files from a directory.
 */
package com.garbenor.moshafmurattal;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * يفك ملف تلاوة مضغوط (ZIP) داخل المجلد ويسمّي كل ملف صوتي حسب رقم السورة.
 *
 * ملاحظات تشغيلية:
 *  - كلّ ملف يُكتب أولاً في ملف <code>.part</code> ثم يُعاد تسميته دفعة واحدة
 *    بعد نجاح الاستخراج — وبالتالي لا يظهر أي ملف ناقص/تالف في المجلد.
 *  - الملفات المكتملة سابقاً بنفس الاسم والحجم تُتجاهل (لا يُعاد استخراجها).
 */
public final class SurahZip {

    /** مستمع تقدّم */
    public interface Progress {
        /** يُستدعى لكل ملف: i = ترتيب الملف الحالي، total = العدد الكلي، name = اسم الملف. يُرجع true لإلغاء العملية. */
        boolean onFile(int i, int total, String name);
    }

    /** نتيجة العملية */
    public static final class Result {
        /**
         * For a run that is neither cancelled nor stopped by an error, installed + already +
         * failed equals total, because each sorted entry ends in exactly one of these counters.
         */
        public int installed;   // تم استخراجه بنجاح
        public int already;     // كان مكتملاً سابقاً (أُعيد استخدامه)
        public int failed;      // فشل (غير مطابق/مكرر/تالف/قراءة)
        public int junk;        // ملفات نظام أو غير صوتية (تم تجاهلها)
        /**
         * Set after filtering, so it counts only the audio entries that pass isJunk and
         * looksLikeAudio.
         */
        public int total;       // عدد الملفات الصوتية في الأرشيف
        public boolean cancelled;
        /**
         * Holds the message, or toString() when the message is null, of any exception outside
         * per-entry copying; counters then reflect only the entries handled before it.
         */
        public String error;    // خطأ عام في فتح/قراءة الأرشيف
        /**
         * Each failed increment adds one line here: the entry's base name followed by an Arabic
         * reason.
         */
        public final List<String> unmatched = new ArrayList<>(); // ملفات لم تستخرج (للإظهار للمستخدم)
    }

    /**
     * Only static methods; no instances.
     */
    private SurahZip() {}

    /**
     * يفك الأرشيف داخل destDir، ويختار رقم السورة لكل ملف عبر names و altNames.
     */
    public static Result unpack(File zipFile, File destDir, final String[] names,
                                final String[] altNames, Progress prog) {
        Result r = new Result();
        // Created before any ".part" file is opened inside it.
        if (!destDir.exists()) destDir.mkdirs();

        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);

            List<ZipEntry> entries = new ArrayList<>();
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String ebase = baseOf(e.getName());
                // junk counts both system names and entries looksLikeAudio rejects.
                if (isJunk(ebase)) { r.junk++; continue; }          // ملف نظام — تجاهل
                if (!SurahMatcher.looksLikeAudio(ebase)) { r.junk++; continue; } // ليس صوتاً
                entries.add(e);
            }
            // ترتيب بالاسم: الأسماء الرقمية البحتة (حتى 3 أرقام) أولاً، ثم باقي الأسماء.
            entries.sort((a, b) -> {
                String na = baseOf(a.getName());
                String nb = baseOf(b.getName());
                boolean aNotNumber = !plainNumber(na);
                boolean bNotNumber = !plainNumber(nb);
                if (aNotNumber != bNotNumber) return aNotNumber ? 1 : -1;
                return na.compareTo(nb);
            });
            r.total = entries.size();

            // Because of the sort order, the first entry mapped to a surah wins; later entries
            // mapping to the same number fail as duplicates.
            Set<Integer> used = new HashSet<>();
            for (int i = 0; i < entries.size(); i++) {
                if (prog != null) {
                    String cur = baseOf(entries.get(i).getName());
                    if (prog.onFile(i, r.total, cur)) { r.cancelled = true; break; }
                }
                ZipEntry e = entries.get(i);
                String ebase = baseOf(e.getName());
                int surah = SurahMatcher.surahFor(ebase, names, altNames);
                if (surah < 1) {
                    r.unmatched.add(ebase + " — الاسم مش متطابق مع سورة");
                    r.failed++;
                    continue;
                }
                if (!used.add(surah)) {
                    r.unmatched.add(ebase + " — سورة مكررة");
                    r.failed++;
                    continue;
                }
                // Zero-padded to three digits, e.g. surah 7 with an extension of ".mp3" becomes
                // "007.mp3"; numbers above 999 keep all their digits.
                String outName = String.format(Locale.US, "%03d%s", surah, SurahMatcher.audioExt(ebase));
                File out = new File(destDir, outName);
                // Reused only when the archive reports a positive size equal to the existing
                // file's length; an unknown size (-1) forces re-extraction.
                if (out.exists() && e.getSize() > 0 && out.length() == e.getSize()) {
                    r.already++;
                    continue;
                }
                // استخراج إلى ملف مؤقت ثم إعادة التسمية الذرّية
                File part = new File(destDir, out.getName() + ".part");
                InputStream in = null; FileOutputStream fos = null;
                boolean ok = false; long n = 0;
                try {
                    in = zip.getInputStream(e);
                    fos = new FileOutputStream(part);
                    byte[] buf = new byte[128 * 1024];
                    int len; long lastReport = 0;
                    while ((len = in.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                        n += len;
                        // Reports again once more than 8 MiB (8388608 bytes) have been copied
                        // since the last report; cancelling here closes and deletes the partial
                        // file.
                        if (prog != null && n - lastReport > 8L * 1024 * 1024) {
                            lastReport = n;
                            if (prog.onFile(i, r.total, ebase)) {
                                fos.close();
                                fos = null;
                                part.delete();
                                r.cancelled = true;
                                break;
                            }
                        }
                    }
                    // fos is null here only after an in-copy cancellation, which has already
                    // closed it.
                    if (fos != null) fos.flush();
                    ok = !r.cancelled;
                } catch (Exception ex) {
                    // n keeps the bytes copied before the exception and decides the failure
                    // message below.
                    ok = false;
                } finally {
                    try { if (fos != null) fos.close(); } catch (Exception ignore) {}
                    try { if (in != null) in.close(); } catch (Exception ignore) {}
                }
                // Cancellation stops the whole run; the remaining entries are left uncounted.
                if (r.cancelled) break;
                if (ok && n >= 4096) {
                    // أقل من 4096 بايت يُعتبر ملفاً تالفاً أو فارغاً
                    if (out.exists()) out.delete();
                    if (part.renameTo(out)) r.installed++;
                    else {
                        part.delete();
                        r.unmatched.add(ebase + " — فشل حفظ الملف");
                        r.failed++;
                    }
                } else {
                    part.delete();
                    // Fewer than 4096 bytes is reported as damaged or empty even when a read
                    // exception caused it; larger failures are reported as read errors.
                    r.unmatched.add(ebase + (n < 4096 ? " — الملف تالف أو فاضي" : " — فشل قراءة الملف من الـ ZIP"));
                    r.failed++;
                }
            }
        } catch (Exception e) {
            r.error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (zip != null) closeQuietly(zip);
        }
        return r;
    }

    /** يحذف كل بقايا الأجزاء الناقصة (.part) من المجلد. */
    public static void cleanParts(File dir) {
        // A null directory, or a listing that returns null, leaves nothing to delete.
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isFile() && f.getName().endsWith(".part")) f.delete();
        }
    }

    /** خذ اسم الملف بعد آخر / أو \ من اسم المدخل داخل الأرشيف. */
    static String baseOf(String entryName) {
        if (entryName == null) return "";
        int i = entryName.lastIndexOf('/');
        String s = i >= 0 ? entryName.substring(i + 1) : entryName;
        int j = s.lastIndexOf('\\');
        return j >= 0 ? s.substring(j + 1) : s;
    }

    /** يرجع true لو كان الاسم الأساسي من 1 إلى 3 أرقام فقط. */
    static boolean plainNumber(String name) {
        String base = SurahMatcher.baseName(name);
        if (base.isEmpty() || base.length() > 3) return false;
        // Character.isDigit also accepts non-ASCII decimal digits, not only 0-9.
        for (int i = 0; i < base.length(); i++) if (!Character.isDigit(base.charAt(i))) return false;
        return true;
    }

    /** ملفات نظام/مؤقتة لا تُستخدم كمقطع صوتي (مثل .part أو ملفات macOS). */
    static boolean isJunk(String base) {
        if (base == null || base.isEmpty()) return true;
        // Catches hidden names, including "._" resource-fork copies.
        if (base.startsWith(".")) return true;
        if (base.startsWith("__MACOSX")) return true;
        String l = base.toLowerCase();
        // Rejects ".part" names so temporary files packed into an archive are not treated as
        // audio.
        return l.equals("thumbs.db") || l.endsWith(".part");
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (Exception ignore) {}
    }
}
