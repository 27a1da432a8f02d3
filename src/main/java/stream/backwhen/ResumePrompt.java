/*
 * Offers resume or start over for a saved position: resume plays from that position, while start
 * over deletes the saved position and plays from 0. Example: position 10 and duration 3600 give
 * 0.27 %, which is clamped up to 1; no stored duration shows 0.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.SharedPreferences;

final class ResumePrompt {
    static void show(Activity activity, String title, SharedPreferences preferences,
                     String key, int position, EpisodeProgress.StartPlayback start) {
        int duration = preferences.getInt(key + ".duration", 0);
        int percent = duration <= 0 ? 0 : (int) Math.min(100, Math.max(1, position * 100L / duration));
        PreviewOverlays.resume(activity, title, position, percent,
                () -> start.start(position),
                () -> {
                    preferences.edit().remove(key + ".position").apply();
                    start.start(0);
                });
    }
}
