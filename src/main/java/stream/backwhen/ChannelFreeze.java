/*
 * Keeps a still image of the last video frame over the SurfaceView while a channel change is in
 * progress, with one state object per activity. tune records the requested channel, then either
 * tunes at once or first grabs a frame with PixelCopy, giving up after 140 ms. start performs the
 * actual tune and marks that a new frame is awaited. rendered removes the still once the new
 * channel draws. stop drops the state. A request counter lets late copy and timeout callbacks, all
 * run on the main looper, see that they are stale.
 */
package stream.backwhen;

import app.tasks.Mode;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.WeakHashMap;

public final class ChannelFreeze {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys are weak, so an activity that is no longer referenced elsewhere does not keep its entry
     * alive.
     */
    private static final WeakHashMap<MainActivity, ChannelFreeze> STATES = new WeakHashMap<>();
    /**
     * The counter is bumped for each capture, on timeout and on stop; a callback whose captured
     * token no longer matches does nothing but free its bitmap.
     */
    private int request;
    private int requestedIndex;
    private ImageView still;
    private Runnable pending;
    private boolean requestedByViewer;
    /**
     * Set by rendered and cleared by start, so a capture is tried only when the current channel
     * has drawn since the last tune.
     */
    private boolean hasFrame;
    private boolean awaitingFrame;
    /**
     * Set through expandPending while a capture is pending; start consumes it to leave the guide
     * for the hidden view mode.
     */
    private boolean fullscreenAfterCapture;

    public static void tune(MainActivity activity, int index, boolean user) {
        ChannelFreeze state = STATES.computeIfAbsent(activity, ignored -> new ChannelFreeze());
        // A different channel cancels a fullscreen request made for the previous one.
        if (state.requestedIndex != index) state.fullscreenAfterCapture = false;
        state.requestedIndex = index;
        state.requestedByViewer = user;
        // While a capture is pending, only the index and flag are updated; start reads them when
        // it finally runs, so the latest request wins.
        if (state.pending != null) return;
        SurfaceView video = activity.surfaceView;
        // The capture is skipped when there is no drawn frame, a still is already shown, the API
        // level is below N, the view is under 2 pixels, or the surface is not valid.
        if (!state.hasFrame || state.still != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || video == null || video.getWidth() < 2 || video.getHeight() < 2
                || !video.getHolder().getSurface().isValid()) {
            state.start(activity);
            return;
        }
        int token = ++state.request;
        int width = Math.min(1280, video.getWidth());
        // Example: a 1920x1080 view gives width 1280 and height round(1280 * 1080 / 1920) = 720;
        // the max keeps the height at least 1.
        int height = Math.max(1, Math.round(width * (float) video.getHeight() / video.getWidth()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // If the copy has not completed in time, tune without holding a still; a late
        // callback then finds the request counter advanced and only recycles the bitmap.
        state.pending = () -> {
            if (state.request != token || state.pending == null) return;
            state.pending = null;
            // Advancing the counter makes a later PixelCopy callback for this token only recycle
            // its bitmap.
            ++state.request;
            state.start(activity);
        };
        MAIN.postDelayed(state.pending, 140);
        try {
            PixelCopy.request(video, bitmap, result -> {
                if (state.request != token || state.pending == null) {
                    bitmap.recycle();
                    return;
                }
                MAIN.removeCallbacks(state.pending);
                state.pending = null;
                // hold casts the parent to FrameLayout, so the still is only shown under one.
                if (result == PixelCopy.SUCCESS && video.getParent() instanceof FrameLayout) {
                    state.hold(video, bitmap);
                } else {
                    bitmap.recycle();
                }
                state.start(activity);
            }, MAIN);
        } catch (IllegalArgumentException e) {
            MAIN.removeCallbacks(state.pending);
            state.pending = null;
            bitmap.recycle();
            state.start(activity);
        }
    }

    static boolean capturePending(MainActivity activity) {
        ChannelFreeze state = STATES.get(activity);
        return state != null && state.pending != null;
    }

    static boolean expandPending(MainActivity activity, int index) {
        ChannelFreeze state = STATES.get(activity);
        if (state == null || state.pending == null || state.requestedIndex != index) return false;
        state.fullscreenAfterCapture = true;
        return true;
    }

    static void cancelFullscreen(MainActivity activity) {
        ChannelFreeze state = STATES.get(activity);
        if (state != null) state.fullscreenAfterCapture = false;
    }

    /**
     * Takes and clears the fullscreen flag before tuning, so it applies to this tune only.
     */
    private void start(MainActivity activity) {
        boolean expand = fullscreenAfterCapture;
        fullscreenAfterCapture = false;
        hasFrame = false;
        // The next rendered call will remove the still.
        awaitingFrame = true;
        activity.previewTuneNow(requestedIndex, requestedByViewer);
        if (expand && activity.guideView.getMode() == Mode.GUIDE) {
            activity.setViewMode(Mode.HIDDEN);
        }
    }

    /**
     * Places the still directly above the video in z-order with a copy of its layout params, and
     * keeps it matched to later layout changes until it is detached.
     */
    private void hold(SurfaceView video, Bitmap bitmap) {
        FrameLayout parent = (FrameLayout) video.getParent();
        this.still = new ImageView(video.getContext());
        this.still.setScaleType(ImageView.ScaleType.FIT_XY);
        this.still.setImageBitmap(bitmap);
        // Captured locally so the listener keeps working on this view even after the field is set
        // to null.
        ImageView still = this.still;
        View.OnLayoutChangeListener updateLayout = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (still.getParent() != null) still.setLayoutParams(position(video));
        };
        // Removed again when the still is detached, so the video stops updating a discarded view.
        video.addOnLayoutChangeListener(updateLayout);
        this.still.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override
            public void onViewDetachedFromWindow(View view) {
                video.removeOnLayoutChangeListener(updateLayout);
            }
        });
        parent.addView(this.still, parent.indexOfChild(video) + 1, position(video));
    }

    private static FrameLayout.LayoutParams position(SurfaceView video) {
        // Copying gives the still its own params object rather than sharing the video's.
        return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) video.getLayoutParams());
    }

    public static void rendered(MainActivity activity) {
        // Creating state here lets a frame drawn before any tune enable capture on the first tune.
        ChannelFreeze state = STATES.computeIfAbsent(activity, ignored -> new ChannelFreeze());
        state.hasFrame = true;
        if (state.awaitingFrame) {
            // The newly tuned channel has drawn a frame, so the held still can go.
            state.awaitingFrame = false;
            state.removeStill();
        }
    }

    public static void stop(MainActivity activity) {
        ChannelFreeze state = STATES.remove(activity);
        if (state == null) return;
        if (state.pending != null) MAIN.removeCallbacks(state.pending);
        state.pending = null;
        // A PixelCopy still in flight then sees a stale token and recycles its bitmap.
        ++state.request;
        state.removeStill();
    }

    private void removeStill() {
        if (still == null) return;
        if (still.getParent() instanceof ViewGroup parent) parent.removeView(still);
        still = null;
    }
}
