/*
 * Carries a result from background work to the main thread. run reads kind to tell a weather
 * report from a lineup, applies it to the activity's GuideView and on both paths invalidates the
 * view so it redraws. Any kind other than 3 takes the lineup path.
 */
package app.ui;

import java.util.List;

import app.tasks.Channel;
import app.tasks.GuideView;
import app.tasks.ProgrammeCursor;
import app.tasks.WeatherReport;
import stream.backwhen.MainActivity;

/**
 * Posted to mainHandler by BackgroundTask. Kind 2 applies a downloaded lineup and kind 3 a weather
 * report, which is null when the fetch failed.
 */
public final class ActivityUpdate implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    /**
     * The two constructors differ in argument order as well as payload type; kind is stored as
     * given, so the caller must match it to the payload.
     */
    public ActivityUpdate(MainActivity activity, List<Channel> channels, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = channels;
    }

    public ActivityUpdate(WeatherReport report, MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = report;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        GuideView guideView = activity.guideView;
        if (this.kind == 3) {
            WeatherReport report = (WeatherReport) this.payload;
            guideView.setWeather(report);
            guideView.setWeatherFailed(report == null);
        } else {
            List<Channel> channels = (List<Channel>) this.payload;
            // The tuned channel is found again by id, since its index in the new lineup may differ.
            int tuned = guideView.getTuned();
            // tunedId is null when nothing is tuned or the index lies outside the old list;
            // String.equals(null) is false, so tunedIndex then stays -1.
            String tunedId = tuned < 0 || tuned >= activity.channels.size() ? null : activity.channels.get(tuned).id;
            int tunedIndex = -1;
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).id.equals(tunedId)) {
                    tunedIndex = i;
                    break;
                }
            }
            activity.channels = channels;
            guideView.setChannels(channels);
            // The programme cursor would refer to rows of the old list.
            ProgrammeCursor.reset(guideView);
            // Example: if the tuned id sits at index 1 of the new lineup, row 1 is selected and
            // tuned with no retune; if it is absent, row 0 is selected, tuned becomes -1 and
            // tuneChannel(0, true) follows.
            guideView.setSel(tunedIndex < 0 ? 0 : tunedIndex);
            guideView.setTuned(tunedIndex);
            // The tuned channel left the lineup, so the first channel is tuned.
            if (tunedIndex < 0) activity.tuneChannel(0, true);
        }
        guideView.invalidate();
    }
}
