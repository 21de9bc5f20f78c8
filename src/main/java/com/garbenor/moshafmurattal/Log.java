package com.garbenor.moshafmurattal;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** سجل التحذيرات: بيكتب في logcat وبيضيف سطر لملف log.txt جوه ملفات التطبيق. */
final class Log {

    private Log() {}

    static void w(Context ctx, String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + tag + " " + msg + " [" + shortErr(t) + "]\n";
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "log.txt"), true)) {
            w.write(line);
        } catch (Exception ignored) {}
    }

    /** اسم الاستثناء ورسالته لو موجودة، زي نص خطأ الشبكة في AudioDownloader. */
    static String shortErr(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null ? "" : " — " + m);
    }
}
