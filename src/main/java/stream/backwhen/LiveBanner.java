/*
 * Draws a programme title and an optional description onto a guide tile. Coordinates are laid out
 * for a 1080-high reference and scaled by the tile's height. An empty title falls back to the
 * channel name. A title such as "Film (1999): A story" is split: the year stays in the title, and
 * the text after the colon becomes the description when none was given.
 */
package stream.backwhen;

import app.tasks.GuideView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiveBanner {
    /**
     * Lazy first group stops at the first four-digit year in brackets that a colon follows, e.g.
     * "Film (1999)" and "A story".
     */
    private static final Pattern YEAR_WITH_DESCRIPTION =
            Pattern.compile("^(.+?\\(\\d{4}\\))\\s*:\\s*(.+)$");
    /**
     * One paint is shared by both texts; every use sets typeface, size and colour first.
     */
    private static final TextPaint INK = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final Typeface BOLD = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private static final Typeface NORMAL = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    public static void draw(GuideView tile, Canvas canvas, String channel, String rawTitle, String rawDescription) {
        String title = clean(rawTitle);
        if (title.isEmpty()) title = clean(channel);
        String description = clean(rawDescription);
        Matcher structured = YEAR_WITH_DESCRIPTION.matcher(title);
        if (structured.matches()) {
            title = structured.group(1);
            if (description.isEmpty()) description = structured.group(2);
        }
        // A description that repeats the title, ignoring case, is not drawn.
        if (description.equalsIgnoreCase(title)) description = "";
        // A 540-high tile gives scale 0.5: title baseline at 377, size 25.5, left edge at 230.
        float scale = tile.getHeight() / 1080f;
        ink(canvas, title, scale, 754, 51, 1080, 0xffffd21f, BOLD);
        if (description.isEmpty()) return;
        canvas.save(); canvas.translate(460f * scale, 770f * scale);
        INK.setTypeface(NORMAL); INK.setTextSize(31f * scale); INK.setColor(0xffe7efff);
        // Kept at least 1 so a zero-height tile still yields a layout width.
        int width = Math.max(1, Math.round(1340f * scale));
        StaticLayout.Builder.obtain(description, 0, description.length(), INK, width)
                .setIncludePad(false).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).build().draw(canvas);
        canvas.restore();
    }

    private static String clean(String value) { return value == null ? "" : value.trim().replace('\n', ' ').replace('\r', ' '); }

    /**
     * Draws one line at x 460, scaled, and ellipsizes it at the end to fit width times scale.
     */
    private static void ink(Canvas canvas, String value, float scale, int baseline, int size, int width, int colour, Typeface face) {
        INK.setTypeface(face); INK.setTextSize(size * scale); INK.setColor(colour);
        canvas.drawText(TextUtils.ellipsize(value, INK, width * scale, TextUtils.TruncateAt.END).toString(),
                460f * scale, baseline * scale, INK);
    }
}
