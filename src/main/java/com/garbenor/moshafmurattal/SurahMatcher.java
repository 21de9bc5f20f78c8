/*
 * Maps an audio file name to a surah number from 1 to 114, or -1 when nothing matches. The name
 * loses its extension and is normalized, then the first short digit run in range is used. Failing
 * that, it looks for the longest Arabic surah name contained in the text, then the longest English
 * one. For example, "2 - Al-Baqarah.mp3" becomes "2albaqarah", and the digit run "2" returns 2. It
 * also provides extension helpers.
 */
package com.garbenor.moshafmurattal;

/**
 * ربط اسم ملف الصوت برقم السورة.
 *
 *  1) الأرقام العربية/الفارسية (٠١٢٣…) بتتحوّل للإنجليزي قبل البحث عن الأرقام.
 *  2) أول رقم من 1 لـ 3 خانات قيمته بين 1 و114 هو رقم السورة
 *     (002.mp3 / "Surah 2.mp3" / "2 - Al-Baqarah.mp3").
 *  3) لو مفيش رقم واضح نطابق باسم السورة بالعربي ثم بالإنجليزي.
 */
public final class SurahMatcher {
    private SurahMatcher() {}

    /**
     * تطبيع النص العربي: إزالة التشكيل، توحيد ألف/تاء مربوطة، تحويل الأرقام
     * العربية/الفارسية للإنجليزي، وخفض الحروف اللاتينية.
     */
    public static String normalize(String input) {
        // Null becomes "", which surahFor treats as no match.
        if (input == null) return "";
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // إزالة التشكيل والعلامات والتطويل (U+0610–061A, U+064B–065F, U+0670, U+06D6–06ED, U+0640)
            if ((ch >= 0x0610 && ch <= 0x061A) || (ch >= 0x064B && ch <= 0x065F) || ch == 0x0670
                    || (ch >= 0x06D6 && ch <= 0x06ED) || ch == 0x0640) continue;
            // أ إ آ ٱ → ا ؛ ى → ي ؛ ؤ → و ؛ ئ → ي ؛ ة → ه
            switch (ch) {
                case 0x0623: case 0x0625: case 0x0622: case 0x0671: ch = '\u0627'; break;
                case 0x0624: ch = '\u0648'; break;
                case 0x0626: case 0x0649: ch = '\u064A'; break;
                case 0x0629: ch = '\u0647'; break;
                default: break;
            }
            // Arabic-Indic and Persian digits become ASCII, so "٠٠٢" parses like "002".
            if (ch >= 0x0660 && ch <= 0x0669) ch = (char) ('0' + (ch - 0x0660));
            else if (ch >= 0x06F0 && ch <= 0x06F9) ch = (char) ('0' + (ch - 0x06F0));
            else if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            // Spaces, punctuation and dots are dropped, so "Surah 2" becomes "surah2".
            if (Character.isLetterOrDigit(ch)) out.append(ch);
        }
        return out.toString();
    }

    /** إزالة الامتداد فقط (إبقاء المسار إن وُجد). */
    public static String baseName(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole. A name with no dot comes back
        // unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * يحدد رقم السورة (1..114) من اسم الملف.
     * @param arNames   أسماء السور بالعربي فهرسها 0..113 (null يتخطّى هذه المرحلة)
     * @param enNames   أسماء إنجليزية فهرسها 0..113 (للصيغ "002 - Baqarah.mp3")
     * @return رقم السورة أو -1
     */
    public static int surahFor(String fileName, String[] arNames, String[] enNames) {
        String n = normalize(baseName(fileName));
        if (n.isEmpty()) return -1;

        // أول تجمّع أرقام (3 خانات أو أقل) قيمته بين 1 و114
        int i = 0;
        while (i < n.length()) {
            if (Character.isDigit(n.charAt(i))) {
                int j = i;
                while (j < n.length() && Character.isDigit(n.charAt(j))) j++;
                // Runs longer than 3 digits are skipped whole, not split: "20240002" gives
                // nothing. "002" gives 2, while "115" and "0" fail the range check and the scan
                // moves on.
                if (j - i <= 3) {
                    int v = Integer.parseInt(n.substring(i, j));
                    if (v >= 1 && v <= 114) return v;
                }
                i = j;
            } else i++;
        }

        // نشيل كلمة «سورة»/surah ونختار أطول اسم مطابق
        String nq = n.replace("سوره", "").replace("surah", "").replace("surat", "");
        int bestLen = 0, bestSurah = -1;
        for (int x = 0; x < 114; x++) {
            String cand = normalize(arNames != null && x < arNames.length ? arNames[x] : null);
            // Normalized names shorter than 4 characters never match. The strict > keeps the
            // lower-numbered surah when two names of equal length match.
            if (cand.length() >= 4 && nq.contains(cand) && cand.length() > bestLen) { bestLen = cand.length(); bestSurah = x + 1; }
        }
        if (bestSurah > 0) return bestSurah;
        // The English pass runs only when no Arabic name matched, so bestLen is still 0 here and
        // English names need at least 5 characters.
        for (int x = 0; x < 114; x++) {
            String cand = normalize(enNames != null && x < enNames.length ? enNames[x] : null);
            if (cand.length() >= 5 && nq.contains(cand) && cand.length() > bestLen) { bestLen = cand.length(); bestSurah = x + 1; }
        }
        return bestSurah;
    }

    /** يرجّع امتداد الملف الصوتي المعروف، وإلا ".mp3". */
    public static String audioExt(String fileName) {
        // The first listed extension that the name ends with is returned. Null or unknown names
        // default to ".mp3". The lowercasing uses the default locale.
        String lower = fileName == null ? "" : fileName.toLowerCase();
        String[] exts = {".mp3", ".m4a", ".aac", ".ogg", ".opus", ".wav", ".flac", ".mp4", ".m4v", ".mkv", ".3gp", ".webm"};
        for (String e : exts) if (lower.endsWith(e)) return e;
        return ".mp3";
    }

    /** هل الملف ملف صوتي؟ */
    public static boolean looksLikeAudio(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase();
        // Uses the same extension list as audioExt, so the two lists must stay identical.
        String[] exts = {".mp3", ".m4a", ".aac", ".ogg", ".opus", ".wav", ".flac", ".mp4", ".m4v", ".mkv", ".3gp", ".webm"};
        for (String e : exts) if (lower.endsWith(e)) return true;
        return false;
    }
}
