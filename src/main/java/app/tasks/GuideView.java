/*
 * Draws a TV-style overlay in a 1920x1080 design space that is scaled to the view's height.
 * Depending on shared state, it shows an error message, a support page with a QR code, a rotating
 * weather channel, a test-pattern loading card, channel-flip static, a live banner or a programme
 * guide grid, and any typed channel digits. Other code sets that state through the setters, and
 * several of those fields are volatile. Every drawing helper multiplies design coordinates by
 * scale, which onSizeChanged sets. buildPreviewInfo turns programme lists and schedule cycles into
 * the text lines used by both the banner and the guide. Animated parts keep the view repainting by
 * posting invalidations at their own rates.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import preview.PreviewInfo;
import text.TextKt;

import stream.backwhen.GuideClock;
import stream.backwhen.GuideSidebar;
import stream.backwhen.LiveBanner;
import stream.backwhen.LiveCategoryGuide;
import stream.backwhen.MainActivity;
import stream.backwhen.PreviewFavourites;
import stream.backwhen.PreviewSynopsis;
import stream.backwhen.RetroProviderSession;

public final class GuideView extends View {
    /**
     * URL that the cached qrCode was encoded from. onDraw compares against it so encoding runs
     * again only when the support channel's URL changes.
     */
    public String qrUrl;
    /**
     * Null when encoding threw. In that case the support page is drawn without the code box.
     */
    public BitMatrix qrCode;
    /**
     * Index into channels of the playing channel. The message overlay and the banner read it with
     * get(), so it must be in range whenever channels is non-empty.
     */
    public int tunedIndex;
    /**
     * Highlighted guide row. drawGuide reads channels.get(selection) directly and centres the
     * visible rows on it.
     */
    public int selection;
    /**
     * Null until a report arrives. While it is null the weather screen shows the loading or
     * failure text chosen by weatherFailed.
     */
    public volatile WeatherReport weather;
    public volatile boolean weatherFailed;
    public volatile WeatherInfo wxExtra;
    public volatile String updateNote;
    /**
     * Set by setRadar together with radarBitmap and radarCanvas. When an animated image decodes,
     * each frame is rendered into radarBitmap through radarCanvas. Otherwise this stays null and
     * radarBitmap holds the static image.
     */
    public Movie radarMovie;
    public Bitmap radarBitmap;
    public Canvas radarCanvas;
    /**
     * When non-null, this text is drawn full screen. It also suppresses the support page, the
     * weather screen, the loading card and the buffering label.
     */
    public String message;
    public volatile boolean loading;
    public volatile boolean buffering;
    public long lastTick;
    /**
     * Uptime in ms until which the channel flip's static covers the video; MainActivity sets it
     * 450 ms ahead on a tune.
     */
    public long flipAt;
    /**
     * onDraw switches on the ordinal: 0 draws no overlay, 1 draws the banner and 2 draws the guide
     * grid.
     */
    public Mode mode = Mode.HIDDEN;
    public List<Channel> channels = Collections.emptyList();
    /**
     * Keyed by channel id. A missing entry makes the guide and preview show loading text, or
     * retrying text when the id is in failed.
     */
    public final ConcurrentHashMap<String, ScheduleCycle> schedules = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<Programme>> epg = new ConcurrentHashMap<>();
    /**
     * Channel ids whose listings failed to load. This only changes which status text is shown for
     * a channel with no schedule.
     */
    public final HashSet<String> failed = new HashSet<>();
    /**
     * Typed channel number, drawn large at the top right. An empty string draws nothing.
     */
    public String digits = "";
    /**
     * Pixel rectangle of the video preview window, set in onSizeChanged from the design box
     * (60,60)-(700,420). The guide clips it out of its background, and the weather screen and the
     * static are drawn into it in guide mode.
     */
    public final Rect previewRect = new Rect();
    /**
     * View pixels per design unit, equal to height / 1080.
     */
    public float scale = 1.0f;
    public final int backgroundColor = -16048262;
    public final int panelColor = -16247470;
    public final int cellColor = -14860360;
    public final int channelRowColor = -15585127;
    public final int accentColor = -687585;
    public final int highlightColor = -11745;
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint scrimPaint = new Paint();
    public final Paint bitmapPaint = new Paint();
    /**
     * The thumbnail is 160x90, so pixels holds 14400 = 160 * 90 ints, one per pixel, refilled on
     * each static frame.
     */
    public final int thumbWidth = 160;
    public final int thumbHeight = 90;
    public final Bitmap thumbnail = Bitmap.createBitmap(this.thumbWidth, this.thumbHeight, Bitmap.Config.ARGB_8888);
    public final int[] pixels = new int[14400];
    public final Random random = new Random();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.US);
    public final SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Locale.US);
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE M/d", Locale.US);
    /**
     * Reused destination rectangle for the static bitmap and the radar image, so neither allocates
     * per frame.
     */
    public final RectF dstRect = new RectF();
    public final Date date = new Date();
    /**
     * Its shader is set only while the weather background is painted and is cleared right
     * afterwards.
     */
    public final Paint gradientPaint = new Paint();

    /**
     * Configures the shared paints once: strokePaint draws outlines, textPaint uses a bold
     * condensed face, scrimPaint colours the guide scanlines, and bitmapPaint turns filtering off
     * so the upscaled static keeps hard-edged pixels.
     */
    public GuideView(MainActivity activity) {
        super(activity);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        scrimPaint.setColor(570425344);
        bitmapPaint.setFilterBitmap(false);
    }

    /**
     * Fills a cell 76 units tall between left and right, in the highlight colour when selected.
     * The title is inset 14 units and limited to right - left - 24 units. Defaults 128 forces left
     * alignment and keeps the width limit.
     */
    public static final void drawProgramCell(GuideView view, Canvas canvas, float top, boolean selected, int textColor, float left, float right, String title) {
        view.fillRect(canvas, left, top, right, top + 76.0f, selected ? view.highlightColor : view.cellColor);
        drawTextDefaults(view, canvas, title, left + 14.0f, top + 50.0f, 36.0f, textColor, right - left - 24.0f, null, 128);
    }

    // Bit 0x40 of defaults drops the width limit, bit 0x80 aligns left.
    public static void drawShadowedText(GuideView view, Canvas canvas, String text, float x, float y, float size, int color, float maxWidth, Paint.Align align, int defaults) {
        float width = (defaults & 0x40) != 0 ? 0.0f : maxWidth;
        Paint.Align textAlign = (defaults & 0x80) != 0 ? Paint.Align.LEFT : align;
        // The black copy is drawn 3 units down and right first so the coloured text lands on top
        // of it. A width of 0 turns truncation off in drawText.
        view.drawText(canvas, text, x + 3.0f, y + 3.0f, size, -16777216, width, textAlign);
        view.drawText(canvas, text, x, y, size, color, width, textAlign);
    }

    // Bit 0x40 of defaults drops the width limit, bit 0x80 aligns left.
    public static void drawTextDefaults(GuideView view, Canvas canvas, String text, float x, float y, float size, int color, float maxWidth, Paint.Align align, int defaults) {
        view.drawText(canvas, text, x, y, size, color, (defaults & 0x40) != 0 ? 0.0f : maxWidth, (defaults & 0x80) != 0 ? Paint.Align.LEFT : align);
    }

    /**
     * Coordinates are in design units. The colour is left set on the shared fillPaint after the
     * call.
     */
    public final void fillRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        Paint paint = this.fillPaint;
        paint.setColor(color);
        float scale = this.scale;
        canvas.drawRect(left * scale, top * scale, right * scale, bottom * scale, paint);
    }

    /**
     * Draws a colour-bar test card. In GUIDE mode it fits the 640x360 box at (60,60), the same box
     * as the preview window; otherwise it covers the whole 1920x1080. Each of the seven bars takes
     * upper colours over the top 67% and lower colours from 67% to 75%. Worked example at full
     * screen: bars are about 274.3 units wide, the bottom blocks are 320 * 1.25 = 400 wide
     * covering 0..1600, and the black block spans 1600..1920.
     */
    public final void drawLoading(Canvas c, long now) {
        boolean inPreview = this.mode == Mode.GUIDE;
        float left = inPreview ? 60.0f : 0.0f;
        float top = inPreview ? 60.0f : 0.0f;
        float width = inPreview ? 640.0f : 1920.0f;
        float height = inPreview ? 360.0f : 1080.0f;
        int[] upperColors = {-4144960, -4145152, -16727872, -16728064, -4194112, -4194304, -16777024};
        int[] lowerColors = {-16777024, -16777216, -4194112, -16777216, -16727872, -16777216, -4144960};
        float barWidth = width / 7.0f;
        for (int bar = 0; bar < 7; bar++) {
            float split = 0.67f * height + top;
            float barLeft = bar * barWidth + left;
            float barRight = (bar + 1) * barWidth + left;
            fillRect(c, barLeft, top, barRight, split, upperColors[bar]);
            fillRect(c, barLeft, split, barRight, 0.75f * height + top, lowerColors[bar]);
        }
        int[] bottomColors = {-16768692, -1, -13500310, -16777216};
        float block = width / 6.0f;
        for (int i = 0; i < 4; i++) {
            fillRect(c, i * block * 1.25f + left, height * 0.75f + top, (i + 1) * block * 1.25f + left, top + height, bottomColors[i]);
        }
        fillRect(c, block * 5.0f + left, 0.75f * height + top, left + width, top + height, -16777216);
        float centerX = width / 2.0f + left;
        float centerY = height * 0.38f + top;
        // The count cycles 0 to 3 every 400 ms. For example, now = 1000 gives 1000 / 400 = 2, and
        // 2 % 4 = 2, so the text gets "..". Only a negative now gives a negative count, and that
        // throws.
        int dotCount = (int) (now / 400 % 4);
        if (dotCount < 0) {
            throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + dotCount + ".");
        }
        String dots;
        if (dotCount == 0) {
            dots = "";
        } else if (dotCount == 1) {
            dots = ".";
        } else {
            char[] chars = new char[dotCount];
            for (int i = 0; i < dotCount; i++) {
                chars[i] = '.';
            }
            dots = new String(chars);
        }
        // The preview version uses a smaller black strip and 30-unit text and leaves out the
        // channel line.
        if (inPreview) {
            fillRect(c, 0.1f * width + left, centerY - 34.0f, width * 0.9f + left, centerY + 34.0f, -16777216);
            drawTextDefaults(this, c, "LOADING CHANNEL".concat(dots), centerX, centerY + 12.0f, 30.0f, -1, 0.0f, Paint.Align.CENTER, 64);
            return;
        }
        // At full screen a 1040-unit-wide black box is centred on the card and outlined in the
        // accent colour.
        float boxLeft = centerX - 520.0f;
        float boxTop = centerY - 90.0f;
        float boxRight = centerX + 520.0f;
        float boxBottom = centerY + 130.0f;
        fillRect(c, boxLeft, boxTop, boxRight, boxBottom, -16777216);
        strokeRect(c, boxLeft, boxTop, boxRight, boxBottom, 4.0f);
        drawTextDefaults(this, c, "LOADING CHANNEL".concat(dots), centerX, centerY + 20.0f, 80.0f, -1, 0.0f, Paint.Align.CENTER, 64);
        // The channel line is drawn only when getOrNull yields a channel.
        Channel channel = CollectionsKt.getOrNull(this.channels, this.tunedIndex);
        if (channel != null) {
            drawTextDefaults(this, c, "CH " + channel.number + "  " + channel.name, centerX, centerY + 95.0f, 40.0f, this.highlightColor, 0.0f, Paint.Align.CENTER, 64);
        }
    }

    public final void drawGuide(Canvas canvas, long now) {
        long millis = 1000;
        long nowSeconds = now / millis;
        Channel channel = this.channels.get(this.selection);
        // The background is painted everywhere except previewRect so the video under the preview
        // window stays visible. API 26 and later use clipOutRect; older releases use a DIFFERENCE
        // clip for the same effect.
        canvas.save();
        if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutRect(this.previewRect);
        } else {
            canvas.clipRect(this.previewRect, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(this.backgroundColor);
        canvas.restore();
        strokeRect(canvas, 60.0f, 60.0f, 700.0f, 420.0f, 6.0f);
        fillRect(canvas, 740.0f, 60.0f, 1860.0f, 420.0f, this.panelColor);
        strokeRect(canvas, 740.0f, 60.0f, 1860.0f, 420.0f, 6.0f);
        // The preview describes the moment chosen by ProgrammeCursor.previewTime, which may differ
        // from now while the user browses.
        PreviewInfo info = buildPreviewInfo(channel, ProgrammeCursor.previewTime(this, channel, now));
        drawTextDefaults(this, canvas, "CH " + channel.number + "  " + channel.name, 775.0f, 120.0f, 40.0f, -1, 780.0f, null, 128);
        drawTextDefaults(this, canvas, formatTime(now), 1830.0f, 120.0f, 40.0f, this.accentColor, 0.0f, Paint.Align.RIGHT, 64);
        String previewTitle = info.previewTitle;
        // When no previewTitle was set, the headline is used as the title instead.
        drawTextDefaults(this, canvas, ProgrammeCursor.previewTitle(this, previewTitle == null ? info.headline : previewTitle), 775.0f, 195.0f, 56.0f, this.highlightColor, 1050.0f, null, 128);
        PreviewSynopsis.draw(canvas, info.previewSynopsis);
        GuideSidebar.beginGrid(this, canvas);
        long halfHour = 1800;
        // now is floored to a half hour before ProgrammeCursor may shift it. For example, 10:47
        // floors to 10:30 and the window then runs to 12:30 (7200 s).
        long displayStart = ProgrammeCursor.displayStart(this, nowSeconds / halfHour * halfHour);
        long displayEnd = displayStart + 7200;
        fillRect(canvas, 60.0f, 450.0f, 1860.0f, 500.0f, this.panelColor);
        this.date.setTime(now);
        String day = this.dayFormat.format(this.date).toUpperCase(Locale.US);
        drawTextDefaults(this, canvas, day, 75.0f, 490.0f, 38.0f, this.highlightColor, 0.0f, null, 192);
        // The grid maps two hours onto 1470 px, starting at x = 390.
        for (int i = 0; i < 4; i++) {
            // A label is placed at each half hour: 1800 s * 0.20416667 = 367.5 units apart, so x
            // is 404, 771.5, 1139 and 1506.5.
            drawTextDefaults(this, canvas, formatTime((i * 1800L + displayStart) * millis), i * 1800 * 0.20416667f + 390.0f + 14.0f, 490.0f, 38.0f, -1, 0.0f, null, 192);
        }
        // Keeps the selection two rows below the top. The result goes through RangesKt.coerceIn
        // with an upper bound of visibleCount - 6, never below 0, so the last page can still fill
        // six rows.
        int firstRow = RangesKt.coerceIn(this.selection - 2, 0, Math.max(0, LiveCategoryGuide.visibleCount(this) - 6));
        // Worked example: with 20 visible rows and selection 19, selection - 2 = 17 is clamped to
        // 14, so rows 14 to 19 show. With selection 0, rows 0 to 5 show. Rows are 80 units apart
        // starting at y = 510.
        for (int row = 0; row < 6; row++) {
            int index = firstRow + row;
            if (index >= LiveCategoryGuide.visibleCount(this)) {
                break;
            }
            Channel rowChannel = this.channels.get(index);
            float top = row * 80.0f + 510.0f;
            boolean selected = index == this.selection;
            int textColor = selected ? -16777216 : -1;
            float bottom = top + 76.0f;
            // The channel column spans x from 60 to 380. Programme cells start at 390.
            fillRect(canvas, 60.0f, top, 380.0f, bottom, selected ? this.highlightColor : this.channelRowColor);
            String number = String.valueOf(rowChannel.number);
            drawTextDefaults(this, canvas, number, 75.0f, top + 52.0f, RetroProviderSession.gridNumberSize(number), textColor, 0.0f, null, 192);
            String title = PreviewFavourites.channelTitle(this, rowChannel);
            float textY = top + 50.0f;
            drawTextDefaults(this, canvas, title, 184.0f, textY, 30.0f, textColor, 181.0f, null, 128);
            // A thin accent bar at the right of the channel column marks the tuned channel.
            if (index == this.tunedIndex) {
                fillRect(canvas, 366.0f, top + 8.0f, 374.0f, top + 68.0f, this.accentColor);
            }
            // Only that one channel kind gets a programme list from GuideRows.display. Every other
            // kind leaves this null and falls through to the later branches.
            List<Programme> programmes = rowChannel.isPluto() ? (List<Programme>) GuideRows.display(this, rowChannel, now) : null;
            boolean hasVisible = false;
            // A list with nothing overlapping the two-hour window is handled like an empty one, so
            // the row shows the channel blurb instead.
            if (programmes != null && !programmes.isEmpty()) {
                for (Programme programme : programmes) {
                    if (programme.end > displayStart && programme.start < displayEnd) {
                        hasVisible = true;
                        break;
                    }
                }
            }
            if (hasVisible) {
                // cursor follows the right edge of the last drawn cell, and any gap before the
                // next programme is filled with a plain cell. Worked example: a programme from
                // displayStart - 600 to displayStart + 1800 is clamped to left = 390 and right =
                // 390 + 367.5 - 3 = 754.5, and gets a "< " prefix.
                float cursor = 390.0f;
                for (Programme programme : programmes) {
                    if (programme.end > displayStart) {
                        long start = programme.start;
                        if (start < displayEnd) {
                            float left = (Math.max(start, displayStart) - displayStart) * 0.20416667f + 390.0f;
                            float right = (Math.min(programme.end, displayEnd) - displayStart) * 0.20416667f + 390.0f - 3.0f;
                            if (left > cursor) {
                                fillRect(canvas, cursor, top, left, bottom, this.cellColor);
                            }
                            boolean highlighted = ProgrammeCursor.highlighted(this, programme, selected);
                            int cellText = -1;
                            int cellFill;
                            if (highlighted) {
                                cellFill = this.highlightColor;
                                cellText = -16777216;
                            } else {
                                cellFill = this.cellColor;
                            }
                            fillRect(canvas, left, top, right, bottom, cellFill);
                            drawTextDefaults(this, canvas, (programme.start < displayStart ? "< " : "").concat(programme.title), left + 14.0f, textY, 36.0f, cellText, right - left - 24.0f, null, 128);
                            cursor = right + 3.0f;
                        }
                    }
                }
            } else if (rowChannel.isPluto()) {
                fillRect(canvas, 390.0f, top, 1860.0f, bottom, this.cellColor);
                drawTextDefaults(this, canvas, (rowChannel.isBoard() ? "" : "LIVE   ").concat(rowChannel.blurb), 404.0f, textY, 36.0f, -1, 1442.0f, null, 128);
            } else if (!rowChannel.isBoard() && !Intrinsics.areEqual(rowChannel.kind, "weather")) {
                ScheduleCycle scheduleCycle = this.schedules.get(rowChannel.id);
                if (scheduleCycle == null) {
                    fillRect(canvas, 390.0f, top, 1860.0f, bottom, selected ? this.highlightColor : this.cellColor);
                    drawTextDefaults(this, canvas, this.failed.contains(rowChannel.id) ? "NO LISTINGS RIGHT NOW - RETRYING..." : "LOADING GUIDE DATA...", 404.0f, textY, 36.0f, textColor, 0.0f, null, 192);
                } else {
                    // positionAt(displayStart) returns the slot covering the window start, and
                    // advance steps slot by slot. The count < 800 guard caps the loop even if
                    // slots never reach displayEnd.
                    ScheduleCycle current = scheduleCycle.cycle.getValue();
                    ScheduleSlot slot = current.positionAt(displayStart);
                    String pendingPrefix = "";
                    String pendingTitle = "";
                    int count = 0;
                    float pendingLeft = -1.0f;
                    float pendingRight = 0.0f;
                    // Slots too narrow to label are merged until the cell is wide enough.
                    while (slot.start < displayEnd && count++ < 800) {
                        long start = Math.max(slot.start, displayStart);
                        long duration = slot.entry.duration;
                        long end = Math.min(slot.start + duration, displayEnd);
                        float left = (start - displayStart) * 0.20416667f + 390.0f;
                        float right = (end - displayStart) * 0.20416667f + 390.0f - 3.0f;
                        String prefix = slot.start < displayStart ? "< " : "";
                        // A slot at least 130 units wide (about 637 s) with nothing pending is
                        // drawn alone. A narrower slot starts a pending run, or extends one,
                        // keeping the first slot's title and prefix. The run is drawn once it
                        // reaches 190 units. Worked example: slots 60, 60 and 80 units wide give
                        // runs of 60 and 120 units, then 200 units, which is drawn under the first
                        // slot's title.
                        if (right - left >= 130.0f && pendingLeft < 0.0f) {
                            drawProgramCell(this, canvas, top, selected, textColor, left, right, prefix.concat(slot.entry.title));
                        } else {
                            if (pendingLeft < 0.0f) {
                                pendingTitle = slot.entry.title;
                                pendingPrefix = prefix;
                            } else {
                                left = pendingLeft;
                            }
                            if (right - left >= 190.0f) {
                                if (left >= 0.0f) {
                                    drawProgramCell(this, canvas, top, selected, textColor, left, right, "" + pendingPrefix + pendingTitle);
                                }
                                pendingRight = right;
                                pendingLeft = -1.0f;
                            } else {
                                pendingLeft = left;
                                pendingRight = right;
                            }
                        }
                        slot = current.advance(slot);
                    }
                    // A pending run still narrower than 190 units when the window ends is drawn as
                    // it is.
                    if (pendingLeft >= 0.0f) {
                        drawProgramCell(this, canvas, top, selected, textColor, pendingLeft, pendingRight, "" + pendingPrefix + pendingTitle);
                    }
                }
            } else {
                fillRect(canvas, 390.0f, top, 1860.0f, bottom, selected ? this.highlightColor : this.cellColor);
                drawTextDefaults(this, canvas, (rowChannel.isBoard() ? "" : "LIVE   ").concat(rowChannel.blurb), 404.0f, textY, 36.0f, textColor, 1442.0f, null, 128);
            }
        }
        canvas.restore();
        // Scanlines: one strip a single design unit tall every 4 units over the whole view. At
        // scale 1 that gives 270 one-pixel lines on a 1080-pixel screen.
        for (float y = 0.0f; y < getHeight(); y = 4 * this.scale + y) {
            canvas.drawRect(0.0f, y, getWidth(), y + this.scale, this.scrimPaint);
        }
        drawTextDefaults(this, canvas, GuideSidebar.footer(this, "UP/DOWN  CHANNEL     MENU  CATEGORIES     LEFT/RIGHT  24H EPG     0-9  GO TO     OK  WATCH/REMIND     BACK  EXIT"), 960.0f, 1050.0f, 30.0f, this.accentColor, 0.0f, Paint.Align.CENTER, 64);
    }

    /**
     * Always draws in the accent colour. The rectangle is grown by half the stroke on each side,
     * so the inner edge of the stroke lies on the given bounds. For example, a 6-unit stroke grows
     * the rectangle by 3 units.
     */
    public final void strokeRect(Canvas canvas, float left, float top, float right, float bottom, float stroke) {
        Paint paint = this.strokePaint;
        paint.setColor(this.accentColor);
        paint.setStrokeWidth(this.scale * stroke);
        float half = stroke / 2;
        float scale = this.scale;
        canvas.drawRect((left - half) * scale, (top - half) * scale, (right + half) * scale, (bottom + half) * scale, paint);
    }

    /**
     * Returns a headline, a time line and a next line, in constructor order. The now argument is
     * in milliseconds while programme and slot times are in seconds, hence the divisions and
     * multiplications by 1000. Board channels show their name and blurb. Weather channels show the
     * report's place and, when a temperature is known, the conditions.
     */
    public final PreviewInfo buildPreviewInfo(Channel channel, long now) {
        if (channel.isBoard()) {
            return new PreviewInfo(channel.name, "SUPPORT", channel.blurb);
        }
        boolean isWeather = Intrinsics.areEqual(channel.kind, "weather");
        String conditions = "";
        if (isWeather) {
            WeatherReport report = this.weather;
            String title = report != null ? "Weather for " + report.city + ", " + report.region : channel.name;
            if (report != null && report.temperature != null) {
                conditions = report.temperature + "F  " + report.condition.toUpperCase(Locale.US);
            }
            return new PreviewInfo(title, "LIVE 24/7", conditions);
        }
        if (channel.isPluto()) {
            List<Programme> programmes = (List<Programme>) GuideRows.preview(this, channel);
            long millis = 1000;
            long nowSeconds = now / millis;
            Programme current = null;
            if (programmes != null) {
                // current is the first programme in list order whose [start, end) contains the
                // time. next is the first listed programme starting at or after current ends.
                for (Programme programme : programmes) {
                    if (nowSeconds >= programme.start && nowSeconds < programme.end) {
                        current = programme;
                        break;
                    }
                }
            }
            if (current != null) {
                Programme next = null;
                for (Programme programme : programmes) {
                    if (programme.start >= current.end) {
                        next = programme;
                        break;
                    }
                }
                // A non-empty synopsis is appended after a colon. previewTitle and previewSynopsis
                // are set only in this branch, so the guide and banner fall back to the headline
                // for other channels.
                String headline = current.synopsis.length() > 0 ? current.title + ": " + current.synopsis : current.title;
                String times = formatTime(current.start * millis) + " - " + formatTime(current.end * millis);
                String upNext = next != null ? "NEXT: ".concat(next.title) : "";
                PreviewInfo info = new PreviewInfo(headline, times, upNext);
                info.previewTitle = current.title;
                info.previewSynopsis = current.synopsis;
                return info;
            }
            // With no programme covering the time, the channel name and blurb are shown instead.
            return new PreviewInfo(channel.name, "LIVE 24/7", channel.blurb);
        }
        ScheduleCycle scheduleCycle = this.schedules.get(channel.id);
        if (scheduleCycle == null) {
            // With no schedule yet, only the status line is filled and the other two lines stay
            // empty, so the banner skips drawing them.
            String status = this.failed.contains(channel.id) ? "NO LISTINGS RIGHT NOW - RETRYING..." : "LOADING GUIDE DATA...";
            return new PreviewInfo(status, "", "");
        }
        long millis = 1000;
        ScheduleSlot slot = scheduleCycle.positionAt(now / millis);
        // The next line comes from advanceSkippingSlates, while the current slot is taken as
        // positionAt returns it. Ad entries are titled COMMERCIAL BREAK and the end time is start
        // plus duration.
        ScheduleSlot next = scheduleCycle.advanceSkippingSlates(slot);
        ScheduleEntry entry = slot.entry;
        String title = entry.ad ? "COMMERCIAL BREAK" : entry.title;
        String start = formatTime(slot.start * millis);
        long duration = slot.entry.duration;
        String times = start + " - " + formatTime((slot.start + duration) * millis);
        String upNext = "NEXT: ".concat(next.entry.title);
        return new PreviewInfo(title, times, upNext);
    }

    public final boolean getBuffering() {
        return this.buffering;
    }

    public final List<Channel> getChannels() {
        return this.channels;
    }

    public final String getDigits() {
        return this.digits;
    }

    public final ConcurrentHashMap<String, List<Programme>> getEpg() {
        return this.epg;
    }

    public final HashSet<String> getFailed() {
        return this.failed;
    }

    public final boolean getLoading() {
        return this.loading;
    }

    public final String getMessage() {
        return this.message;
    }

    public final Mode getMode() {
        return this.mode;
    }

    public final Rect getPreviewRect() {
        return this.previewRect;
    }

    public final ConcurrentHashMap<String, ScheduleCycle> getSchedules() {
        return this.schedules;
    }

    public final int getSel() {
        return this.selection;
    }

    public final int getTuned() {
        return this.tunedIndex;
    }

    public final String getUpdateNote() {
        return this.updateNote;
    }

    public final WeatherReport getWeather() {
        return this.weather;
    }

    public final boolean getWeatherFailed() {
        return this.weatherFailed;
    }

    public final WeatherInfo getWxExtra() {
        return this.wxExtra;
    }

    /**
     * Sets size, colour and alignment on the shared textPaint for each call. When maxWidth is
     * positive and breakText reports that fewer characters fit, the text keeps one character less
     * than fits plus a ".". For example, if 20 of 30 characters fit, the first 19 are kept.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, float size, int color, float maxWidth, Paint.Align align) {
        Paint paint = this.textPaint;
        paint.setTextSize(size * this.scale);
        paint.setColor(color);
        paint.setTextAlign(align);
        if (maxWidth > 0.0f) {
            int breakText = paint.breakText(text, true, maxWidth * this.scale, null);
            if (breakText < text.length()) {
                text = text.substring(0, Math.max(0, breakText - 1)).concat(".");
            }
        }
        float scale = this.scale;
        canvas.drawText(text, x * scale, y * scale, paint);
    }

    /**
     * Draws at most maxLines lines spaced 1.25 * size apart. Each line takes the characters that
     * fit, then backs up to the last space at or before that point when one exists past index 0. A
     * word longer than the width is therefore cut mid-word. Each line and the remainder are
     * trimmed, and each line is drawn with defaults 192: no width limit, left aligned.
     */
    public final void drawWrappedText(Canvas canvas, String text, float x, float y, float size, int color, float maxWidth, int maxLines) {
        Paint paint = this.textPaint;
        paint.setTextSize(this.scale * size);
        paint.setTextAlign(Paint.Align.LEFT);
        String rest = text;
        for (int line = 0; line < maxLines && rest.length() != 0; line++) {
            int breakText = paint.breakText(rest, true, this.scale * maxWidth, null);
            // Prefer breaking at the last space that still fits.
            int end = breakText;
            if (breakText < rest.length()) {
                int space = rest.lastIndexOf(' ', breakText);
                if (space > 0) {
                    end = space;
                }
            }
            String head = rest.substring(0, end);
            drawTextDefaults(this, canvas, TextKt.trim(head).toString(), x, y, size, color, 0.0f, null, 192);
            rest = TextKt.trim(rest.substring(end)).toString();
            y += 1.25f * size;
        }
    }

    public final void drawShadowedWrappedText(Canvas canvas, String text, float x, float y, float size, int color, float maxWidth, int maxLines) {
        // The black copy is drawn 3 units down and right first and the coloured copy over it.
        drawWrappedText(canvas, text, x + 3.0f, y + 3.0f, size, -16777216, maxWidth, maxLines);
        drawWrappedText(canvas, text, x, y, size, color, maxWidth, maxLines);
    }

    @Override
    public final void onDraw(Canvas c) {
        // When drawSearchBase reports that it drew, the rest of this frame is skipped.
        if (GuideSidebar.drawSearchBase(this, c)) {
            return;
        }
        long now = System.currentTimeMillis();
        // message is read once into a local so every check in this frame sees the same value.
        String message = this.message;
        if (message != null) {
            c.drawColor(this.backgroundColor);
            drawTextDefaults(this, c, message, 960.0f, 540.0f, 120.0f, -1, 0.0f, Paint.Align.CENTER, 64);
            if (!this.channels.isEmpty()) {
                drawTextDefaults(this, c, "CH " + this.channels.get(this.tunedIndex).number + "  " + this.channels.get(this.tunedIndex).name, 960.0f, 620.0f, 44.0f, this.highlightColor, 0.0f, Paint.Align.CENTER, 64);
            }
        }
        if (message == null) {
            Channel tuned = CollectionsKt.getOrNull(this.channels, this.tunedIndex);
            // Board channels with a URL get a full-screen support page. Without a URL nothing is
            // drawn here.
            if (tuned != null && tuned.isBoard()) {
                Channel support = this.channels.get(this.tunedIndex);
                String url = support.url;
                if (url != null) {
                    // The QR code is encoded again only when the URL changes.
                    if (!Intrinsics.areEqual(this.qrUrl, url)) {
                        this.qrUrl = url;
                        BitMatrix encoded;
                        try {
                            // A margin of 0 and a requested size of 0x0 let the writer return its
                            // smallest matrix, one element per module, which this page scales up
                            // itself.
                            Map hints = Collections.singletonMap(EncodeHintType.MARGIN, 0);
                            encoded = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints);
                        } catch (Throwable e) {
                            encoded = null;
                        }
                        this.qrCode = encoded;
                    }
                    c.drawColor(this.backgroundColor);
                    fillRect(c, 60.0f, 60.0f, 1860.0f, 1020.0f, this.panelColor);
                    strokeRect(c, 60.0f, 60.0f, 1860.0f, 1020.0f, 6.0f);
                    drawTextDefaults(this, c, "CH " + support.number + "  " + support.name, 120.0f, 150.0f, 44.0f, this.accentColor, 0.0f, null, 192);
                    String headline = support.headline;
                    drawTextDefaults(this, c, headline == null ? "KEEP THE LIGHTS ON" : headline, 120.0f, 290.0f, 92.0f, this.highlightColor, 1050.0f, null, 128);
                    drawWrappedText(c, support.blurb, 120.0f, 390.0f, 46.0f, -1, 1050.0f, 5);
                    drawTextDefaults(this, c, "Free. No ads. No accounts.", 120.0f, 760.0f, 40.0f, -4667649, 0.0f, null, 192);
                    drawTextDefaults(this, c, "UP/DOWN  KEEP WATCHING          OK  GUIDE", 120.0f, 975.0f, 30.0f, this.accentColor, 0.0f, null, 192);
                    BitMatrix qr = this.qrCode;
                    if (qr != null) {
                        // A white 560-unit square at (1250,210) holds the code, drawn into a
                        // 480-unit square inset 40 units. For example, a 25-module code gives
                        // cells of 480 / 25 = 19.2 units.
                        fillRect(c, 1250.0f, 210.0f, 1810.0f, 770.0f, -1);
                        int size = qr.getWidth();
                        float cell = 480.0f / size;
                        Paint paint = this.fillPaint;
                        paint.setColor(-16777216);
                        for (int row = 0; row < qr.getHeight(); row++) {
                            for (int col = 0; col < size; col++) {
                                if (qr.get(col, row)) {
                                    float scale = this.scale;
                                    c.drawRect((col * cell + 1290.0f) * scale, (row * cell + 250.0f) * scale, ((col + 1) * cell + 1290.0f) * scale, ((row + 1) * cell + 250.0f) * scale, paint);
                                }
                            }
                        }
                        drawTextDefaults(this, c, "SCAN WITH YOUR PHONE", 1530.0f, 835.0f, 36.0f, -1, 0.0f, Paint.Align.CENTER, 64);
                        String shown = url;
                        if (shown.startsWith("https://")) {
                            shown = shown.substring(8);
                        }
                        drawText(c, shown, 1530.0f, 885.0f, 30.0f, this.accentColor, 620.0f, Paint.Align.CENTER);
                    }
                }
            }
        }
        if (message == null) {
            Channel tuned = CollectionsKt.getOrNull(this.channels, this.tunedIndex);
            if (tuned != null && Intrinsics.areEqual(tuned.kind, "weather")) {
                boolean inPreview = this.mode == Mode.GUIDE;
                c.save();
                // In guide mode the whole weather screen is squeezed into the preview window. The
                // canvas is translated to previewRect and scaled by its size relative to the view,
                // then clipped, so the same full-screen drawing code fits the box.
                if (inPreview) {
                    Rect rect = this.previewRect;
                    c.translate(rect.left, rect.top);
                    c.scale((float) this.previewRect.width() / getWidth(), (float) this.previewRect.height() / getHeight());
                    c.clipRect(0.0f, 0.0f, getWidth(), getHeight());
                }
                this.gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(), -14008380, -16315835, Shader.TileMode.CLAMP));
                c.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.gradientPaint);
                this.gradientPaint.setShader(null);
                fillRect(c, 0.0f, 0.0f, 1920.0f, 120.0f, -16117392);
                fillRect(c, 0.0f, 116.0f, 1920.0f, 122.0f, this.highlightColor);
                fillRect(c, 0.0f, 960.0f, 1920.0f, 1080.0f, -16447698);
                fillRect(c, 0.0f, 960.0f, 1920.0f, 964.0f, this.highlightColor);
                drawShadowedText(this, c, formatTime(now), 1840.0f, 82.0f, 56.0f, this.highlightColor, 0.0f, Paint.Align.RIGHT, 64);
                WeatherReport report = this.weather;
                WeatherInfo extra = this.wxExtra;
                // Pages in order: now, alerts if any, f1, f2, ext, radar if a bitmap exists,
                // cities if any, and brief if its text is non-empty. Each page lasts 12 s, except
                // radar at 16 s and brief at 20 s.
                ArrayList<String> pages = new ArrayList<>();
                pages.add("now");
                if (extra != null && !extra.alerts.isEmpty()) {
                    pages.add("alerts");
                }
                pages.add("f1");
                pages.add("f2");
                pages.add("ext");
                if (this.radarBitmap != null) {
                    pages.add("radar");
                }
                if (extra != null && !extra.cities.isEmpty()) {
                    pages.add("cities");
                }
                if (extra != null) {
                    String briefText = extra.briefText;
                    if (briefText != null && briefText.length() != 0) {
                        pages.add("brief");
                    }
                }
                ArrayList<Long> durations = new ArrayList<>(pages.size());
                for (String page : pages) {
                    durations.add(Intrinsics.areEqual(page, "brief") ? 20000L : Intrinsics.areEqual(page, "radar") ? 16000L : 12000L);
                }
                long elapsed = 0L;
                long total = 0L;
                for (Long duration : durations) {
                    total = duration + total;
                }
                // Pages rotate by wall-clock time, each shown for its own duration.
                long phase = now % total;
                int pageIndex = 0;
                while (pageIndex < pages.size() - 1 && phase >= durations.get(pageIndex) + elapsed) {
                    elapsed = durations.get(pageIndex) + elapsed;
                    pageIndex++;
                }
                // Counts whole rotations. It picks which alert is shown, so successive rotations
                // step through the alerts; with 3 alerts and round 7 the alert at index 1 is
                // shown.
                long round = now / total;
                if (report != null) {
                    String page = pages.get(pageIndex);
                    switch (page) {
                        case "alerts": {
                            // extra is non-null here because the alerts page is added only when
                            // extra has alerts.
                            List<StringTriple> alerts = extra.alerts;
                            StringTriple alert = alerts.get((int) (round % alerts.size()));
                            fillRect(c, 0.0f, 0.0f, 1920.0f, 120.0f, -7730678);
                            drawShadowedText(this, c, "Weather Alert", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            drawShadowedText(this, c, alert.first.toUpperCase(Locale.US), 80.0f, 250.0f, 92.0f, this.highlightColor, 1760.0f, null, 128);
                            drawShadowedWrappedText(c, alert.second, 80.0f, 360.0f, 50.0f, -1, 1760.0f, 3);
                            drawShadowedWrappedText(c, alert.third, 80.0f, 600.0f, 44.0f, -2695425, 1760.0f, 6);
                            break;
                        }
                        case "cities": {
                            drawShadowedText(this, c, "Around the Region", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            List<CityWeather> cities = extra.cities;
                            int shown = Math.min(10, cities.size());
                            for (int index = 0; index < shown; index++) {
                                CityWeather city = cities.get(index);
                                // Up to ten cities in two columns of five: index / 5 picks x = 80
                                // or 980, and index % 5 picks the row, 150 units apart.
                                float x = index / 5 * 900.0f + 80.0f;
                                float y = index % 5 * 150.0f + 200.0f;
                                fillRect(c, x - 10.0f, y - 20.0f, x + 860.0f, y + 120.0f, 1426063408);
                                drawShadowedText(this, c, city.name.toUpperCase(Locale.US), x, y + 46.0f, 50.0f, this.highlightColor, 470.0f, null, 128);
                                float lowerY = y + 100.0f;
                                drawShadowedText(this, c, city.condition, x, lowerY, 38.0f, -4667649, 470.0f, null, 128);
                                drawShadowedText(this, c, "H " + city.high + "  L " + city.low, x + 640.0f, lowerY, 36.0f, -4667649, 0.0f, Paint.Align.RIGHT, 64);
                                drawShadowedText(this, c, city.temperature + "\u00b0", x + 840.0f, y + 90.0f, 96.0f, -1, 0.0f, Paint.Align.RIGHT, 64);
                            }
                            break;
                        }
                        case "f1":
                        case "f2": {
                            drawShadowedText(this, c, "Local Forecast", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            // f1 uses forecast[0] and f2 uses forecast[1]. When that period is
                            // missing, the page keeps only its header.
                            ForecastPeriod day = CollectionsKt.getOrNull(report.forecast, !Intrinsics.areEqual(page, "f1") ? 1 : 0);
                            if (day != null) {
                                drawShadowedText(this, c, day.name.toUpperCase(Locale.US), 80.0f, 240.0f, 84.0f, this.highlightColor, 0.0f, null, 192);
                                drawShadowedText(this, c, day.temperature + "\u00b0", 1840.0f, 240.0f, 110.0f, -1, 0.0f, Paint.Align.RIGHT, 64);
                                drawShadowedWrappedText(c, day.detail, 80.0f, 370.0f, 66.0f, -1, 1760.0f, 6);
                            }
                            break;
                        }
                        case "now": {
                            drawShadowedText(this, c, "Current Conditions", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            String place = (report.city + ", " + report.region).toUpperCase(Locale.US);
                            drawShadowedText(this, c, place, 80.0f, 220.0f, 78.0f, this.highlightColor, 1700.0f, null, 128);
                            Integer temperature = report.temperature;
                            String temperatureText = temperature == null ? "--" : temperature.toString();
                            drawShadowedText(this, c, temperatureText.concat("\u00b0"), 80.0f, 520.0f, 280.0f, -1, 0.0f, null, 192);
                            drawShadowedText(this, c, report.condition.toUpperCase(Locale.US), 80.0f, 650.0f, 70.0f, -1, 800.0f, null, 128);
                            Number humidity = report.humidity;
                            String humidityText = humidity == null ? "--" : humidity.intValue() + "%";
                            Integer windSpeed = report.windSpeed;
                            // Wind shows direction and speed trimmed together, and "--" when the
                            // speed is unknown. Pressure uses two decimals.
                            String windText = windSpeed != null ? TextKt.trim(report.windDirection + " " + windSpeed + " mph").toString() : "--";
                            Number pressure = report.pressure;
                            String pressureText = pressure != null ? String.format(Locale.US, "%.2f in", pressure.doubleValue()) : "--";
                            Number visibility = report.visibility;
                            String visibilityText = visibility != null ? visibility.intValue() + " mi" : "--";
                            String[] labels = {"Humidity", "Wind", "Pressure", "Visibility"};
                            String[] values = {humidityText, windText, pressureText, visibilityText};
                            for (int row = 0; row < labels.length; row++) {
                                float y = row * 130.0f + 380.0f;
                                drawShadowedText(this, c, labels[row], 1000.0f, y, 58.0f, this.highlightColor, 0.0f, null, 192);
                                drawShadowedText(this, c, values[row], 1840.0f, y, 66.0f, -1, 0.0f, Paint.Align.RIGHT, 64);
                            }
                            break;
                        }
                        case "brief": {
                            drawShadowedText(this, c, "Forecast Briefing", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            String briefTitle = extra != null && extra.briefTitle != null ? extra.briefTitle : "";
                            drawShadowedText(this, c, briefTitle.toUpperCase(Locale.US), 80.0f, 220.0f, 54.0f, this.highlightColor, 1760.0f, null, 128);
                            String briefText = extra != null && extra.briefText != null ? extra.briefText : "";
                            drawShadowedWrappedText(c, briefText, 80.0f, 320.0f, 48.0f, -1, 1760.0f, 11);
                            break;
                        }
                        case "radar": {
                            drawShadowedText(this, c, "Regional Radar", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            String label = extra != null && extra.radarLabel != null ? extra.radarLabel : "";
                            drawShadowedText(this, c, label, 1640.0f, 82.0f, 50.0f, -4667649, 0.0f, Paint.Align.RIGHT, 64);
                            Bitmap radar = this.radarBitmap;
                            if (radar != null) {
                                Movie movie = this.radarMovie;
                                if (movie != null) {
                                    // The frame time is now modulo the movie's duration, which
                                    // setRadar requires to be positive. The bitmap is erased to
                                    // black before each frame so earlier frames do not show
                                    // through.
                                    movie.setTime((int) (now % movie.duration()));
                                    Bitmap frame = this.radarBitmap;
                                    if (frame != null) {
                                        frame.eraseColor(-16777216);
                                    }
                                    movie.draw(this.radarCanvas, 0.0f, 0.0f);
                                }
                                // The image is scaled to 790 units tall with its aspect ratio
                                // kept, centred horizontally, and framed by an 8-unit highlight
                                // border.
                                float width = radar.getWidth() * 790.0f / radar.getHeight();
                                float left = (1920.0f - width) / 2.0f;
                                float right = left + width;
                                fillRect(c, left - 8.0f, 144.0f, right + 8.0f, 950.0f, this.highlightColor);
                                float scale = this.scale;
                                this.dstRect.set(left * scale, 152.0f * scale, right * scale, 942.0f * scale);
                                c.drawBitmap(radar, null, this.dstRect, null);
                            }
                            break;
                        }
                        default: {
                            drawShadowedText(this, c, "Extended Forecast", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                            // Extended forecast: periods 2 to 7 in a 3x2 grid of 600 by 380 units.
                            // Missing periods leave empty spaces.
                            for (int i = 0; i < 6; i++) {
                                ForecastPeriod day = CollectionsKt.getOrNull(report.forecast, i + 2);
                                if (day != null) {
                                    float x = i % 3 * 600.0f + 80.0f;
                                    float y = i / 3 * 380.0f + 200.0f;
                                    fillRect(c, x - 10.0f, y - 30.0f, x + 560.0f, y + 320.0f, 1426063408);
                                    drawShadowedText(this, c, day.name.toUpperCase(Locale.US), x, y + 30.0f, 52.0f, this.highlightColor, 540.0f, null, 128);
                                    drawShadowedText(this, c, day.temperature + "\u00b0", x, y + 170.0f, 130.0f, -1, 0.0f, null, 192);
                                    drawShadowedWrappedText(c, day.summary, x, y + 240.0f, 42.0f, -1, 540.0f, 2);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    drawShadowedText(this, c, "Local Forecast", 80.0f, 82.0f, 62.0f, -1, 0.0f, null, 192);
                    drawShadowedText(this, c, this.weatherFailed ? "FORECAST NOT AVAILABLE FOR YOUR AREA" : "LOADING LOCAL FORECAST...", 960.0f, 540.0f, 70.0f, -1, 0.0f, Paint.Align.CENTER, 64);
                }
                String ticker = null;
                if (extra != null) {
                    // The ticker joins every alert's second field with a separator; -1 means no
                    // item limit. If that is empty, it uses the first forecast period, and
                    // otherwise the fixed text.
                    String joined = CollectionsKt.joinToString(extra.alerts, "   ***   ", "", "", -1, "...", alert -> alert.second);
                    if (joined.length() > 0) {
                        ticker = joined;
                    }
                }
                if (ticker == null) {
                    if (report != null) {
                        List<ForecastPeriod> forecast = report.forecast;
                        ForecastPeriod first = forecast.isEmpty() ? null : forecast.get(0);
                        if (first != null) {
                            ticker = first.name + ": " + first.detail;
                        }
                    }
                    if (ticker == null) {
                        ticker = "STATICWAVE RETRO WEATHER";
                    }
                }
                String tickerText = ticker.toUpperCase(Locale.US);
                this.textPaint.setTextSize(this.scale * 56.0f);
                float tickerWidth = this.textPaint.measureText(tickerText) / this.scale;
                // The ticker scrolls right to left and wraps after leaving the screen.
                float tickerX = 1920.0f - now / 6 % (long) (tickerWidth + 1920.0f);
                c.save();
                float scale = this.scale;
                // Clipped to the bottom band from 964 to 1080 so the ticker stays within it.
                c.clipRect(0.0f, 964.0f * scale, scale * 1920.0f, scale * 1080.0f);
                drawShadowedText(this, c, tickerText, tickerX, 1038.0f, 56.0f, -1, 0.0f, null, 192);
                c.restore();
                // This restore matches the save made before the weather screen was drawn.
                c.restore();
                // Repaints about every 66 ms at full screen for the ticker and radar, but only
                // every 500 ms in the small preview.
                postInvalidateDelayed(inPreview ? 500L : 66L);
            }
        }
        // The loading card is not drawn over board channels, so the support page stays visible
        // while it loads.
        if (this.loading && message == null) {
            Channel current = CollectionsKt.getOrNull(this.channels, this.tunedIndex);
            if (current == null || !current.isBoard()) {
                drawLoading(c, now);
                // Keeps the dots stepping every 400 ms while the channel loads.
                postInvalidateDelayed(400L);
            }
        }
        // Channel flip: random grey static in the 160x90 thumbnail, scaled up unfiltered over the
        // video area, redrawn every frame until flipAt.
        if (SystemClock.uptimeMillis() < this.flipAt) {
            for (int i = 0; i < this.pixels.length; i++) {
                // Each pixel takes one random byte multiplied by 0x010101, which puts the same
                // value in the red, green and blue bytes to give grey. The OR sets the alpha byte
                // fully opaque.
                this.pixels[i] = -16777216 | this.random.nextInt(256) * 65793;
            }
            this.thumbnail.setPixels(this.pixels, 0, this.thumbWidth, 0, 0, this.thumbWidth, this.thumbHeight);
            if (this.mode == Mode.GUIDE) {
                this.dstRect.set(this.previewRect);
            } else {
                this.dstRect.set(0.0f, 0.0f, getWidth(), getHeight());
            }
            c.drawBitmap(this.thumbnail, null, this.dstRect, this.bitmapPaint);
            // invalidate repaints on the next frame, so the static keeps changing until flipAt
            // passes.
            invalidate();
        }
        // With no channels, no banner, guide or digits are drawn.
        if (this.channels.isEmpty()) {
            return;
        }
        switch (this.mode.ordinal()) {
            case 0:
                break;
            case 1: {
                // The banner panel spans y from 690 to 1010. The time and next lines are drawn
                // only when buildPreviewInfo filled them, and the update note only when one is
                // set.
                Channel channel = this.channels.get(this.tunedIndex);
                PreviewInfo info = buildPreviewInfo(channel, now);
                fillRect(c, 60.0f, 690.0f, 1860.0f, 1010.0f, this.panelColor);
                strokeRect(c, 60.0f, 690.0f, 1860.0f, 1010.0f, 6.0f);
                String number = String.valueOf(channel.number);
                drawTextDefaults(this, c, number, 100.0f, 910.0f, RetroProviderSession.bannerNumberSize(number), this.highlightColor, 0.0f, null, 192);
                drawTextDefaults(this, c, channel.name, 100.0f, 975.0f, 40.0f, -1, 330.0f, null, 128);
                LiveBanner.draw(this, c, info.headline, info.previewTitle, info.previewSynopsis);
                if (info.timeLine.length() > 0) {
                    drawTextDefaults(this, c, info.timeLine, 460.0f, 926.0f, 34.0f, -1, 0.0f, null, 192);
                }
                if (info.nextLine.length() > 0) {
                    drawTextDefaults(this, c, info.nextLine, 460.0f, 984.0f, 33.0f, this.highlightColor, 1300.0f, null, 128);
                }
                drawTextDefaults(this, c, formatTime(now), 1820.0f, 756.0f, 44.0f, this.accentColor, 0.0f, Paint.Align.RIGHT, 64);
                String note = this.updateNote;
                if (note != null) {
                    drawText(c, note, 1820.0f, 995.0f, 26.0f, this.highlightColor, 700.0f, Paint.Align.RIGHT);
                }
                break;
            }
            case 2:
                drawGuide(c, now);
                break;
            default:
                // Reached only for a mode ordinal above 2.
                throw new NoWhenBranchMatchedException();
        }
        // The buffering label shows only when no loading card, message or guide is covering the
        // screen.
        if (this.buffering && !this.loading && message == null && this.mode != Mode.GUIDE) {
            drawTextDefaults(this, c, "BUFFERING...", 1860.0f, 90.0f, 40.0f, this.highlightColor, 0.0f, Paint.Align.RIGHT, 64);
        }
        // The digits are drawn twice at the same right-aligned spot: a 10-unit black outline, then
        // a highlight fill. The paint is returned to FILL style so later text calls draw normally.
        if (this.digits.length() > 0) {
            this.textPaint.setTextSize(150 * this.scale);
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
            this.textPaint.setStyle(Paint.Style.STROKE);
            this.textPaint.setStrokeWidth(10 * this.scale);
            this.textPaint.setColor(-16777216);
            float right = 1840;
            float baseline = 190;
            float scale = this.scale;
            c.drawText(this.digits, right * scale, scale * baseline, this.textPaint);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setColor(this.highlightColor);
            float fillScale = this.scale;
            c.drawText(this.digits, right * fillScale, baseline * fillScale, this.textPaint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Scale comes from the height alone. For example, a 1280x720 view gives 0.667 and a
        // previewRect of (40,40)-(466,280).
        float scale = h / 1080.0f;
        this.scale = scale;
        float inset = 60;
        this.previewRect.set((int) (inset * scale), (int) (inset * scale), (int) (700 * scale), (int) (420 * scale));
    }

    public final void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public final void setChannels(List<Channel> list) {
        this.channels = list;
    }

    public final void setDigits(String str) {
        this.digits = str;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void setMessage(String str) {
        this.message = str;
    }

    public final void setMode(Mode mode) {
        if (this.mode != mode) {
            // The programme cursor is reset only on an actual mode change. Setting the same mode
            // again keeps it.
            ProgrammeCursor.reset(this);
        }
        this.mode = mode;
    }

    /**
     * The bytes are first tried as an animated image, which is kept only when it has a positive
     * width and duration. Otherwise the bytes are decoded as a still bitmap. A null bitmap leaves
     * the radar page out of the rotation. postInvalidate schedules a redraw from any thread.
     */
    public final void setRadar(byte[] bytes) {
        Movie movie;
        try {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        } catch (Throwable th) {
            movie = null;
        }
        if (movie != null && movie.width() > 0 && movie.duration() > 0) {
            this.radarBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            this.radarCanvas = new Canvas(this.radarBitmap);
            this.radarMovie = movie;
        } else {
            this.radarMovie = null;
            this.radarBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        postInvalidate();
    }

    public final void setSel(int i) {
        this.selection = i;
    }

    public final void setTuned(int i) {
        this.tunedIndex = i;
    }

    public final void setUpdateNote(String str) {
        this.updateNote = str;
    }

    public final void setWeather(WeatherReport weatherReport) {
        this.weather = weatherReport;
    }

    public final void setWeatherFailed(boolean failed) {
        this.weatherFailed = failed;
    }

    public final void setWxExtra(WeatherInfo weatherInfo) {
        this.wxExtra = weatherInfo;
    }

    /**
     * Takes milliseconds and delegates the formatting to GuideClock.format.
     */
    public final String formatTime(long millis) {
        return GuideClock.format(millis);
    }
}
