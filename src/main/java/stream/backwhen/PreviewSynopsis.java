/*
 * Draws a synopsis as up to three wrapped lines at a fixed spot on a canvas. The built layout is
 * cached in static fields, so repeated frames with the same text skip layout. Null or blank text
 * draws nothing and returns false.
 */
package stream.backwhen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/** Draws the focused programme synopsis, at most three lines. */
public final class PreviewSynopsis {
    private static final TextPaint PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static String previous = null;
    private static StaticLayout layout = null;

    static { PAINT.setColor(0xFFDAE3F5); PAINT.setTextSize(29f); }

    public static boolean draw(Canvas c, String synopsis) {
        if (synopsis == null || synopsis.trim().isEmpty()) return false;
        // The cache is keyed on the raw string, and whitespace runs are collapsed only for layout,
        // so "a\n  b" is drawn as "a b".
        if (!synopsis.equals(previous)) {
            previous = synopsis;
            String text = synopsis.trim().replaceAll("\\s+", " ");
            layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? layout(text) : new StaticLayout(text, PAINT, 1050,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        c.save(); c.translate(775f, 216f);
        // Before Android M the layout has no line limit, so clipping to the top of line four hides
        // any extra lines. Non-blank text always gives at least one line.
        int maxLines = Math.min(3, layout.getLineCount());
        c.clipRect(0, 0, 1050, layout.getLineTop(maxLines));
        layout.draw(c); c.restore(); return true;
    }

    private static StaticLayout layout(String text) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), PAINT, 1050)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).build();
    }
}
