package stream.backwhen;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs player cleanup work on a single background thread, logging failures. */
final class PlaybackCleanup {
    /**
     * A single thread runs cleanup jobs one at a time, in the order submitted.
     */
    private static final Executor RELEASE = Executors.newSingleThreadExecutor();

    static void submit(Runnable work) {
        RELEASE.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException error) {
                Log.w("AcePreview", "Video player cleanup failed", error);
            }
        });
    }
}
