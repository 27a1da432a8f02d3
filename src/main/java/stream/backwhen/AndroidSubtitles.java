/*
 * Shows a media player's timed-text subtitles in a caption box near the bottom of a FrameLayout,
 * and lists, reports and switches the player's subtitle tracks. Nothing works until prepared hands
 * over the player: before that, tracks is empty, selected is -1, and select and addOnlineSubtitle
 * do nothing. Track ids are indexes into the player's full getTrackInfo array, so the same numbers
 * flow between tracks, selected, select and addOnlineSubtitle. The caption box is hidden whenever
 * the selection changes and shown again only when the player sends non-empty text.
 */
package stream.backwhen;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AndroidSubtitles implements VodControls.Subtitles {
    private final TextView captions;
    private MediaPlayer media;

    AndroidSubtitles(FrameLayout layout) {
        captions = new TextView(layout.getContext());
        captions.setTextColor(0xFFFFFFFF);
        captions.setTextSize(21);
        captions.setGravity(Gravity.CENTER);
        captions.setBackgroundColor(0xB0000000);
        captions.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Lifts the box 125dp above the bottom edge, converted to pixels; at density 2.0 that is
        // 250px.
        params.bottomMargin = Math.round(125 * layout.getResources().getDisplayMetrics().density);
        layout.addView(captions, params);
    }

    void prepared(MediaPlayer media) {
        this.media = media;
        media.setOnTimedTextListener((player, text) -> {
            // Text from an earlier player is dropped once prepared has been called with a new one,
            // so stale captions can't appear.
            if (player != this.media) return;
            String subtitle = text == null ? null : text.getText();
            captions.setText(subtitle);
            // Null or empty text hides the box instead of showing an empty dark strip.
            captions.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    @Override public List<VodControls.Track> tracks() {
        List<VodControls.Track> list = new ArrayList<>();
        if (media == null) return list;
        try {
            MediaPlayer.TrackInfo[] tracks = media.getTrackInfo();
            for (int i = 0; i < tracks.length; i += 1) {
                MediaPlayer.TrackInfo track = tracks[i];
                boolean supported = track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                        || track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
                if (supported) {
                    String language = track.getLanguage();
                    // A null language or the undetermined code "und" gives an empty name, which
                    // leads to the numbered fallback label below.
                    String name = language != null && !"und".equals(language) ? new Locale(language).getDisplayLanguage() : "";
                    // The id is the index in the full track array, while the label number is the
                    // 1-based position among subtitle tracks only. For example, tracks [video,
                    // audio, sub "en", sub "und"] give (2, "English · 1") and (3, "Track 2").
                    list.add(new VodControls.Track(i, name.isEmpty() ? "Track " + (list.size() + 1) : name + " \u00b7 " + (list.size() + 1)));
                }
            }
        } catch (IllegalStateException ignored) {
            // If the player is in the wrong state, an empty list is returned rather than a partial
            // one.
            list.clear();
        }
        return list;
    }

    @Override public int selected() {
        if (media == null) return -1;
        try {
            int selected = media.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            // Checks subtitle tracks first, then timed-text tracks; -1 means neither is selected.
            return selected < 0 ? media.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) : selected;
        } catch (IllegalStateException ignored) {
            return -1;
        }
    }

    boolean addOnlineSubtitle(File subtitleFile) {
        if (media == null || !subtitleFile.getName().endsWith(".srt")) return false;
        try (FileInputStream file = new FileInputStream(subtitleFile)) {
            // The new source is expected at the first index past the old count. That index is what
            // gets selected below.
            int before = media.getTrackInfo().length;
            media.addTimedTextSource(file.getFD(), "application/x-subrip");
            // If no track was added, the method returns false and the current selection is left
            // unchanged.
            if (media.getTrackInfo().length <= before) return false;
            select(before);
            return true;
        } catch (IOException | IllegalStateException | IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override public void select(int track) {
        if (media == null) return;
        try {
            int[] types = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE};
            for (int type : types) {
                int selected = media.getSelectedTrack(type);
                // Turns off every selected subtitle or timed-text track except the requested one,
                // so only one caption source stays active.
                if (selected >= 0 && selected != track) media.deselectTrack(selected);
            }
            captions.setVisibility(View.GONE);
            // A negative track only turns subtitles off. A track that is still selected is not
            // selected again.
            if (track >= 0 && track != selected()) media.selectTrack(track);
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            captions.setVisibility(View.GONE);
        }
    }
}
