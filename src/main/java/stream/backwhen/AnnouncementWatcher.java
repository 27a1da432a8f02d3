/*
 * Polls every 30 seconds, for each running activity, for an announcement config. Each load runs on
 * a small thread pool and the result is delivered on the main thread. start registers at most one
 * Watch per activity and posts it; stop removes it, marks it stopped, cancels pending runs and
 * dismisses any announcement. Each run reads the endpoint and recipient, loads the config in the
 * background, then on the main thread delivers it only if the activity is still active and both
 * values are unchanged, and schedules the next run.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Periodic announcement checks for a running activity. */
final class AnnouncementWatcher {
    private static final long INTERVAL = 30_000L;
    /**
     * Watch runs and result callbacks all run on the main looper, so stopped and manual are read
     * and written on one thread only.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Executor REQUESTS = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let a destroyed activity be collected. The containsKey check in start prevents a
     * second watch for the same activity.
     */
    private static final WeakHashMap<Activity, Watch> WATCHES = new WeakHashMap<>();

    static void start(Activity activity, boolean manual) {
        Reminders.start(activity);
        if (activity.isFinishing() || activity.isDestroyed() || WATCHES.containsKey(activity)) return;
        Watch watch = new Watch(activity, manual);
        WATCHES.put(activity, watch);
        MAIN.post(watch);
    }

    static void stop(Activity activity) {
        Reminders.stop(activity);
        Watch watch = WATCHES.remove(activity);
        if (watch != null) {
            // The stopped flag is needed because removeCallbacks can't cancel a load already in
            // flight. Its result checks active() and drops itself.
            watch.stopped = true;
            MAIN.removeCallbacks(watch);
        }
        ServiceAccess.dismissAnnouncement(activity);
    }

    private static final class Watch implements Runnable {
        /**
         * A weak reference so queued or in-flight work does not keep a finished activity in
         * memory.
         */
        private final WeakReference<Activity> activity;
        private boolean manual;
        private boolean stopped;

        Watch(Activity activity, boolean manual) {
            this.activity = new WeakReference<>(activity);
            this.manual = manual;
        }

        @Override public void run() {
            Activity current = activity.get();
            if (!active(current)) return;
            String endpoint = ServiceAccess.endpoint(current);
            Context appContext = current.getApplicationContext();
            String recipient = ServiceConfig.recipient(appContext);
            REQUESTS.execute(() -> {
                ServiceConfig config = ServiceConfig.load(appContext, endpoint);
                MAIN.post(() -> {
                    Activity now = activity.get();
                    if (!active(now)) return;
                    // Ignore the result if the endpoint or recipient changed while it was loading.
                    if (endpoint.equals(ServiceAccess.endpoint(now)) && recipient.equals(ServiceConfig.recipient(now))) {
                        ServiceAccess.receiveAnnouncement(now, config, endpoint, manual);
                        // Only the first delivered result is passed as manual; later polls are
                        // automatic.
                        manual = false;
                    }
                    // The next run is scheduled after the load completes, so the 30 seconds count
                    // from completion. It is rescheduled even when the result was ignored.
                    if (active(now)) MAIN.postDelayed(this, INTERVAL);
                });
            });
        }

        private boolean active(Activity current) {
            return !stopped && current != null && !current.isFinishing() && !current.isDestroyed();
        }
    }
}
