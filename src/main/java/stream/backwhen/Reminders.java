/*
 * Keeps programme reminders in SharedPreferences, each stored under a SHA-256 key of scope,
 * programme id and start time, with a JSON value. choose adds or removes one after a confirmation
 * dialog. start and stop attach a Watch to an activity, which every five seconds prunes past
 * reminders. When the activity has focus and no reminder popup is open, the Watch shows the
 * earliest due reminder for the current scope and marks it delivered. owner and visible track that
 * single popup across all activities, and all Watch work runs on the main looper.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Local programme reminders, scoped to the current service and account. */
public final class Reminders {
    /**
     * Watches run on the main thread, so the static fields below are only touched from that thread
     * by this class.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let an activity that is garbage-collected without calling stop drop out of the
     * map.
     */
    private static final WeakHashMap<Activity, Watch> WATCHES = new WeakHashMap<>();
    /**
     * A non-null owner means a reminder popup is open; every Watch skips showing another until it
     * is cleared.
     */
    private static WeakReference<Activity> owner = new WeakReference<Activity>(null);
    private static WeakReference<Dialog> visible = new WeakReference<Dialog>(null);

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("programme_reminders", Context.MODE_PRIVATE);
    }

    /**
     * The scope is the service endpoint plus either "retro" in free mode or the configured
     * recipient, so reminders saved under one service or account neither match nor show under
     * another.
     */
    private static String scope(Context context) {
        String service = ServiceAccess.endpoint(context);
        String account = ServiceAccess.free(context) ? "retro"
                : ServiceConfig.recipient(context);
        return service + ":" + account;
    }

    /**
     * Hashing gives a fixed 64-character lowercase hex key; the same programme id and start time
     * under two scopes produce two different keys.
     */
    private static String key(Context context, String id, long start) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((scope(context) + "\n" + id + "\n" + start).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            // Masking to 0..255 makes each byte print as exactly two hex digits.
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks only that the key exists, whether or not the reminder has been delivered.
     */
    public static boolean has(Context context, String id, long start) {
        return prefs(context).contains(key(context, id, start));
    }

    public static void choose(
            final Activity activity, String id, final String channel, final long start, final String title
    ) {
        // Start times are Unix seconds; a null id or a programme that has already started is
        // ignored with no dialog.
        if (id == null || start <= System.currentTimeMillis() / 1000) return;
        final String reminderKey = key(activity, id, start);
        // Captured when the dialog opens; it decides both the dialog wording and whether
        // confirming adds or removes.
        final boolean existing = prefs(activity).contains(reminderKey);
        RetroUpdateDialog.confirm(activity,
                existing ? "Programme reminder" : "Add programme reminder",
                channel + "\n" + title + "\nStarts at " + GuideClock.format(start * 1000L) +
                        (existing ? "\nRemove this reminder?" : "\nRemind you three minutes before it starts?"),
                existing ? "Remove reminder" : "Add reminder", () -> {
                    if (existing) {
                        prefs(activity).edit().remove(reminderKey).commit();
                    } else {
                        try {
                        long now = System.currentTimeMillis() / 1000;
                        // Pruning first means past reminders do not count toward the limit; apply
                        // updates the in-memory map at once, so the getAll below already sees the
                        // removals.
                        prune(activity, now);
                        // The cap counts every stored entry across all scopes, not only those of
                        // the current account.
                        if (prefs(activity).getAll().size() >= 100) {
                            RetroUpdateDialog.message(activity, "Reminders",
                                    "You already have 100 reminders. Remove one before adding another.");
                            return;
                        }
                        // The scope is kept in the value because the hashed key cannot be read
                        // back; Watch compares this field when choosing a reminder.
                        JSONObject value = new JSONObject()
                                .put("scope", scope(activity))
                                .put("channel", channel).put("title", title)
                                .put("start", start).put("delivered", false);
                        prefs(activity).edit().putString(reminderKey, value.toString()).commit();
                        } catch (Exception e) {
                            RetroUpdateDialog.message(activity, "Reminders",
                                    "Could not save the reminder. Please try again.");
                            return;
                        }
                    }
                    // Forces the activity's window to redraw after the change.
                    activity.getWindow().getDecorView().invalidate();
                    RetroUpdateDialog.message(activity, "Programme reminder",
                            existing ? "Reminder removed."
                                    : "Reminder saved. It will pop up while you are watching in this app.");
                });
    }

    /**
     * Removes entries whose start time has passed and entries that are not valid JSON, across all
     * scopes; a missing start reads as 0 and so counts as past.
     */
    private static void prune(Context context, long now) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            try {
                JSONObject value = new JSONObject(String.valueOf(entry.getValue()));
                if (ReminderRules.expired(value.optLong("start", 0), now))
                    editor.remove(entry.getKey());
            } catch (Exception ignored) { editor.remove(entry.getKey()); }
        }
        editor.apply();
    }

    static void start(Activity activity) {
        // Dying activities and activities that already have a Watch are skipped, so each activity
        // has at most one loop.
        if (activity.isFinishing() || activity.isDestroyed() || WATCHES.containsKey(activity)) return;
        Watch watch = new Watch(activity);
        WATCHES.put(activity, watch);
        // The first check runs as soon as the main looper reaches it; later checks come from run
        // re-posting itself.
        MAIN.post(watch);
    }

    static void stop(Activity activity) {
        Watch watch = WATCHES.remove(activity);
        if (watch != null) {
            // The flag also stops any copy of the runnable that still runs, since run checks it
            // before doing work and before re-posting.
            watch.stopped = true;
            MAIN.removeCallbacks(watch);
        }
        // If this activity owns the open popup, it is dismissed and both references are cleared so
        // other activities can show reminders again.
        if (owner.get() == activity) {
            Dialog dialog = visible.get();
            if (dialog != null) dialog.dismiss();
            owner.clear();
            visible.clear();
        }
    }

    private static final class Watch implements Runnable {
        final WeakReference<Activity> activity;
        boolean stopped;
        Watch(Activity value) { activity = new WeakReference<Activity>(value); }
        @Override public void run() {
            Activity current = activity.get();
            if (stopped || current == null || current.isFinishing() || current.isDestroyed()) return;
            long now = System.currentTimeMillis() / 1000;
            prune(current, now);
            // A reminder is shown only while this activity has window focus and no popup is open
            // in any activity.
            if (current.hasWindowFocus() && owner.get() == null) {
                String scope = scope(current);
                String bestKey = null;
                JSONObject best = null;
                // Starting at Long.MAX_VALUE and using strict < keeps the earliest start; on a tie
                // the first entry met wins.
                long bestStart = Long.MAX_VALUE;
                for (Map.Entry<String, ?> entry : prefs(current).getAll().entrySet()) {
                    try {
                        JSONObject value = new JSONObject(String.valueOf(entry.getValue()));
                        long start = value.optLong("start", 0);
                        // Example: now = 1000, start = 1120 is due (120 ≤ 180); start = 1200 is
                        // not yet due and is checked again five seconds later.
                        if (scope.equals(value.optString("scope", "")) &&
                                ReminderRules.due(start, now, value.optBoolean("delivered", false)) &&
                                start < bestStart) {
                            best = value;
                            bestKey = entry.getKey();
                            bestStart = start;
                        }
                    } catch (Exception ignored) {}
                }
                if (best != null) {
                    try {
                        // The delivered flag is committed before the popup is built, so a later
                        // tick never shows the reminder again, even if the popup fails.
                        best.put("delivered", true);
                        prefs(current).edit().putString(bestKey, best.toString()).commit();
                        owner = new WeakReference<Activity>(current);
                        Dialog popup = RetroUpdateDialog.reminder(current,
                                best.optString("channel", "") + "\n" + best.optString("title", "") +
                                        "\nStarts at " + GuideClock.format(bestStart * 1000L),
                                () -> { owner.clear(); visible.clear(); });
                        visible = new WeakReference<Dialog>(popup);
                    } catch (Exception e) {
                        owner.clear();
                        visible.clear();
                    }
                }
            }
            // The loop ends only through the early return above or through stop; otherwise it
            // re-posts every 5000 ms whether or not anything was shown.
            if (!stopped) MAIN.postDelayed(this, 5000);
        }
    }
}
