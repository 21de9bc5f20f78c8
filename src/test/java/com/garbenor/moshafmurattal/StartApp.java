/*
 * Launches MainActivity under Robolectric and prints the text of every visible text view in the
 * window. It then checks that the first non-empty TextView found in the view tree shows the app
 * name. Finally it tries to lay out and draw the window at 1080x1920 into target/screen.png.
 */
package com.garbenor.moshafmurattal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** تشغيل التطبيق على Robolectric (بدل الجهاز): يفتح MainActivity ويطبع نصوص الشاشة. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(texts);
        // The search visits each parent before its children, in child order, and includes hidden
        // views, so the first text-bearing view decides the result; a null result throws
        // NullPointerException.
        assertEquals(a.getString(R.string.app_name), ((TextView) find(root)).getText().toString());
        // Any rendering failure, including errors from native graphics, is only printed, so the
        // test still passes without the image.
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bm = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            // The relative path resolves against the working directory; if no target folder
            // exists, the constructor throws and the catch reports it.
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable t) {
            System.out.println("no screen.png here: " + t);
        }
    }

    private static View find(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        // Returning before the recursion skips the whole subtree of a hidden or gone view.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
