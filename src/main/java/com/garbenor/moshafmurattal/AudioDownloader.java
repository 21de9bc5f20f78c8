/*
 * Downloads audio over HTTP into a "<target>.part" file, moving it onto the target only after the
 * size check passes, and separately fetches small text resources into memory. fetch hands off to
 * attempt, which sizes a Range request from any existing .part, classifies the status, screens the
 * Content-Type and the first read buffer with looksLikeHtml, then streams the rest while reporting
 * progress. Failures come back as a Result with ok false and an error message, and the .part file
 * carries state from one call to the next.
 */
package com.garbenor.moshafmurattal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP downloader for audio files.
 * - Streams to a temp file "<target>.part", renames it over the target on success.
 * - Verifies the temp file against the server "Content-Length" before finishing.
 * - Resumes a leftover .part via an HTTP Range request when the server honors it (code 206);
 *   otherwise restarts cleanly (prevents byte-doubled files).
 * - Rejects HTML responses — never saves those as "audio".
 */
public final class AudioDownloader {

    /** Progress reporting interface that also lets the caller cancel. */
    public interface Progress {
        /** Return true to cancel further downloading. */
        boolean onBytes(long done, long total);
    }

    /** Outcome of one download attempt (see {@link #fetch}). */
    public static final class Result {
        public boolean ok;
        /**
         * Set when Progress.onBytes returns true; the download stops after the chunk just written.
         */
        public boolean cancelled;
        public int code;        // HTTP status (0 = network error before any response)
        public String error;    // set when !ok
        public long bytes;      // bytes written, or final size on success
    }

    private AudioDownloader() {
    }

    /** True when a buffer looks like a saved web page rather than binary audio. */
    static boolean looksLikeHtml(byte[] head, int len) {
        // Skip leading whitespace so a page that begins with blank lines still hits the '<' test;
        // for "\r\n <html" start becomes 3.
        int start = 0;
        while (start < len && (head[start] == ' ' || head[start] == '\n'
                || head[start] == '\r' || head[start] == '\t')) {
            start++;
        }
        if (start < len && head[start] == '<') {
            return true; // audio files never start with a tag
        }
        // ISO-8859-1 maps each byte to one char, so arbitrary binary decodes without error, and
        // lowercasing makes the match case-insensitive. Only the first 512 bytes are checked, and
        // with len 0 the string is empty and the result is false.
        String signature = new String(head, 0, Math.min(len, 512),
                StandardCharsets.ISO_8859_1).toLowerCase();
        return signature.contains("<html") || signature.contains("<!doctype html");
    }

    /**
     * Fetch a small text resource into memory as UTF-8: follow redirects, 20s connect /
     * 30s read timeouts. Reading stops once more than maxBytes have been received and
     * what was read so far is returned. Returns null on a non-200 response or any failure.
     */
    public static String fetchText(String spec, int maxBytes) {
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(spec).openConnection();
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(30_000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "MoshafMurattal/1.1");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int got;
            // The cap is checked after each chunk is kept, so the result can exceed maxBytes by up
            // to one 8192-byte chunk.
            int total = 0;
            while ((got = in.read(tmp)) > 0) {
                buf.write(tmp, 0, got);
                total += got;
                if (total > maxBytes) {
                    break; // cap reached: stop reading
                }
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Download url to target, with a progress/cancel callback. Returns a populated Result. */
    public static Result fetch(String urlSpec, File target, Progress progress) {
        return attempt(urlSpec, target, progress);
    }

    static Result attempt(String urlSpec, File target, Progress progress) {
        Result r = new Result();
        File tmp = new File(target.getAbsolutePath() + ".part");

        // Nonzero only when an earlier attempt left a partial file; that length becomes the start
        // of the Range request.
        long resumeFrom = tmp.isFile() ? tmp.length() : 0L;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlSpec).openConnection();
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(45_000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "MoshafMurattal/1.1");
            if (resumeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }

            int code = conn.getResponseCode();
            r.code = code;

            boolean resuming;
            // 200 means the body starts at byte 0; 206 means it starts at resumeFrom. Any other
            // status returns with r.code set and the .part left as it was.
            if (code == HttpURLConnection.HTTP_OK) {
                resuming = false;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                resuming = true;
            } else {
                r.error = "الخادم رد بكود " + code;
                return r;
            }

            // A healthy audio endpoint never answers with an HTML page.
            String ct = conn.getContentType();
            if (ct != null && ct.toLowerCase().contains("text/html")) {
                r.error = "الرابط بيرجع صفحة ويب مش ملف صوت";
                return r;
            }

            // On 206 Content-Length covers only the remaining bytes, so the existing part is
            // added when it is known: a 1000-byte .part and a Content-Length of 4000 give 5000.
            long remaining = conn.getContentLengthLong();
            long total = resuming && remaining >= 0 ? resumeFrom + remaining : remaining;
            if (!resuming && resumeFrom > 0) {
                tmp.delete(); // server ignored Range: discard the stale .part before restarting
                resumeFrom = 0L;
            }
            // An unknown or zero length becomes -1, which is what Progress receives and which
            // turns off the size check further down.
            if (total <= 0) {
                total = -1L;
            }

            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                byte[] buf = new byte[65536];
                // The first chunk is read on its own so a fresh body can be screened for HTML
                // before any file is created or appended to; a resumed body starts mid-file.
                int n = in.read(buf);
                if (n <= 0) {
                    r.error = "الخادم رجّع ملف فاضي";
                    return r;
                }
                if (!resuming && looksLikeHtml(buf, n)) {
                    r.error = "الرابط بيرجع صفحة ويب مش ملف صوت";
                    return r;
                }

                // Appends only when resuming; otherwise the file is truncated, so a 200 body is
                // never added after stale bytes.
                out = new FileOutputStream(tmp, resumeFrom > 0);
                out.write(buf, 0, n);
                // done counts bytes already in the .part too, so progress and r.bytes describe the
                // whole file.
                long done = resumeFrom + n;

                if (progress != null && progress.onBytes(done, total)) {
                    r.cancelled = true;
                }
                // Cancellation is checked before each read, so no further data is pulled once the
                // callback asks to stop.
                while (!r.cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null && progress.onBytes(done, total)) {
                        r.cancelled = true;
                    }
                }
                out.flush();
                r.bytes = done;
            } finally {
                if (out != null) {
                    try { out.close(); } catch (Exception ignored) {}
                }
                try { in.close(); } catch (Exception ignored) {}
            }

            // A cancelled download keeps its .part, so the next fetch resumes from it with a Range
            // request.
            if (r.cancelled) {
                r.error = "اتلغى";
                return r;
            }
            // Compares the size actually on disk with the expected total; a short file stays as
            // .part for a later resume.
            if (total > 0 && tmp.length() != total) {
                r.error = "الملف ناقص (" + tmp.length() + " من " + total + ")";
                return r;
            }
            // The old target is removed first because File.renameTo may fail when the destination
            // already exists on some platforms.
            if (target.exists() && !target.delete()) {
                r.error = "فشل استبدال الملف القديم";
                return r;
            }
            if (!tmp.renameTo(target)) {
                r.error = "فشل حفظ الملف";
                return r;
            }

            r.ok = true;
            // Reports the final size as read from disk after the rename.
            r.bytes = target.length();
            return r;
        } catch (Exception e) {
            // The message carries the exception's simple class name plus its message when there is
            // one.
            r.error = "خطأ في الشبكة: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? " — " + e.getMessage() : "");
            return r;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
