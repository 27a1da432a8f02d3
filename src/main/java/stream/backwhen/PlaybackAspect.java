/*
 * Keeps a video view, and an optional subtitle view, scaled to the selected picture mode inside
 * their root layout. The constructor attaches one layout-change listener to the root, the video
 * and the subtitle view, so any size change reruns apply(). set() stores a new mode and reruns
 * apply() at once. apply() works only from the measured sizes and writes its result as view scale
 * factors, so the views' own layout is left alone. The subtitles always get the same factors as
 * the video.
 */
package stream.backwhen;

import android.view.View;
import android.widget.FrameLayout;

final class PlaybackAspect {
    /**
     * Each mode carries the text it is shown with in a picture-mode choice.
     */
    enum Mode {
        ORIGINAL("Original"),
        FILL("Fill screen (crop)"),
        ZOOM("Zoom in"),
        STRETCH("Stretch to screen"),
        WIDE("16:9"),
        STANDARD("4:3");

        final String label;
        Mode(String label) { this.label = label; }
    }

    private final FrameLayout root;
    private final View video;
    private final View subtitles;
    /**
     * Starts at ORIGINAL, so nothing is scaled until set() picks another mode.
     */
    private Mode mode = Mode.ORIGINAL;

    PlaybackAspect(FrameLayout root, View video, View subtitles) {
        this.root = root;
        this.video = video;
        this.subtitles = subtitles;
        View.OnLayoutChangeListener listener = (view, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> apply();
        root.addOnLayoutChangeListener(listener);
        video.addOnLayoutChangeListener(listener);
        if (subtitles != null) subtitles.addOnLayoutChangeListener(listener);
    }

    Mode mode() {
        return mode;
    }

    /** Select a picture mode and rescale the video and subtitles to it. */
    void set(Mode mode) {
        this.mode = mode;
        apply();
    }

    private void apply() {
        // Skips the pass until all views have been laid out. The layout listener calls apply()
        // again once sizes exist, and without this check a zero video width would divide to
        // infinity.
        if (video.getWidth() <= 0 || video.getHeight() <= 0
                || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        float scaleX = (float) root.getWidth() / video.getWidth();
        float scaleY = (float) root.getHeight() / video.getHeight();
        switch (mode) {
            case ORIGINAL -> { scaleX = 1f; scaleY = 1f; }
            // Uses the larger factor on both axes so the video covers the root and the overflow is
            // cropped. For example, a 1920x1080 root and a 1280x544 video give 1.5 and about 1.99,
            // and both axes become 1.99.
            case FILL -> { scaleX = Math.max(scaleX, scaleY); scaleY = scaleX; }
            case ZOOM -> { scaleX = Math.max(scaleX, scaleY) * (4f / 3f); scaleY = scaleX; }
            case STRETCH -> { }
            case WIDE, STANDARD -> {
                // Finds the largest box of the target ratio that fits the root. For STANDARD on a
                // 1920x1080 root, width = min(1920, 1440) = 1440 and height = min(1080, 1440) =
                // 1080, so a 1280x720 video scales by 1.125 and 1.5.
                float target = mode == Mode.WIDE ? 16f / 9f : 4f / 3f;
                float width = Math.min((float) root.getWidth(), root.getHeight() * target);
                float height = Math.min((float) root.getHeight(), root.getWidth() / target);
                scaleX = width / video.getWidth();
                scaleY = height / video.getHeight();
            }
        }
        scale(video, scaleX, scaleY);
        if (subtitles != null) scale(subtitles, scaleX, scaleY);
    }

    private static void scale(View view, float x, float y) {
        view.setScaleX(x);
        view.setScaleY(y);
    }
}
