package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for libVLC's native side (not app code): its native libraries can't load under
 * Robolectric, and LibVLC then calls System.exit. These Robolectric shadows take the place of the
 * native engine, decoder and video output only, so libVLC's Java classes and VlcPlayback run as
 * written. The player opens the media location (http GET, or a file), reports Opening, Playing,
 * seekability, time ticks on the device clock, Paused and EndReached through libVLC's own event
 * path; a subtitle slave becomes a track when its location is a readable file. No picture or
 * sound is made. As a decoder learns them from the file, a media's length and embedded subtitle
 * tracks come from the first line of what it opens, "length=<ms>;subtitles=<name>|<name>" (the
 * provider stub's /movie/ and /series/ files start so); without it they are unknown (0, none).
 * Register all five: Native, Library, Item, Player, Output.
 */
public final class VlcStandIn {

    /** VLCObject: native events go through its own dispatchEventFromNative. */
    @Implements(className = "org.videolan.libvlc.VLCObject", isInAndroidSdk = false)
    public static class Native {
        @RealObject Object real;

        void emit(int type, long value) {
            ReflectionHelpers.callInstanceMethod(real, "dispatchEventFromNative", ClassParameter.from(int.class, type),
                    ClassParameter.from(long.class, value), ClassParameter.from(long.class, 0L),
                    ClassParameter.from(float.class, 0f), ClassParameter.from(String.class, null));
        }
    }

    /** LibVLC: nothing native to load. */
    @Implements(className = "org.videolan.libvlc.LibVLC", isInAndroidSdk = false)
    public static class Library extends Native {
        /**
         * Loads nothing, where LibVLC loads its native libraries here.
         */
        @Implementation protected static void loadLibraries() { }
        /**
         * Fixed at 3, where LibVLC asks its native build.
         */
        @Implementation protected static int majorVersion() { return 3; }
    }

    /** Media: keeps its location. */
    @Implements(className = "org.videolan.libvlc.Media", isInAndroidSdk = false)
    public static class Item extends Native {
        String location = "";
        /**
         * Only the location is kept; libVLC creates its native media here.
         */
        @Implementation protected void nativeNewFromLocation(ILibVLC library, String mrl) { location = mrl; }
        @Implementation protected String nativeGetMrl() { return location; }
    }

    /** AWindow: the video output; its surfaces count as ready at once. */
    @Implements(className = "org.videolan.libvlc.AWindow", isInAndroidSdk = false)
    public static class Output {
        /**
         * The listener is never called, where AWindow reports each new video layout to it.
         */
        @Implementation protected void attachViews(IVLCVout.OnNewVideoLayoutListener listener) { }
        @Implementation protected void detachViews() { }
        /**
         * Always false, so playback never waits for a surface, unlike AWindow.
         */
        @Implementation protected boolean areSurfacesWaiting() { return false; }
    }

    /** MediaPlayer: a player on the device clock (SystemClock), ticking TimeChanged every 250 ms while playing. */
    @Implements(className = "org.videolan.libvlc.MediaPlayer", isInAndroidSdk = false)
    public static class Player extends Native {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable tick = this::tick;
        private final List<Object[]> tracks = new ArrayList<>();
        private String location = "";
        private boolean opening, playing, seekable;
        private long time, anchor, length;
        private int opened, spu = -1;

        @Implementation protected void nativeSetMedia(IMedia media) {
            location = ((Item) Shadow.extract(media)).location;
            nativeStop();
            spu = -1;
            tracks.clear();
        }

        @Implementation protected void nativePlay() {
            if (playing || opening) return;
            if (seekable) { anchor = SystemClock.uptimeMillis(); playing = true; emit(MediaPlayer.Event.Playing, 0); tick(); return; }
            opening = true;
            int attempt = ++opened;
            String mrl = location;
            emit(MediaPlayer.Event.Opening, 0);
            new Thread(() -> {
                String header = header(mrl);
                main.post(() -> {
                    if (attempt != opened) return;
                    opening = false;
                    if (header == null) { emit(MediaPlayer.Event.EncounteredError, 0); return; }
                    tracks.clear();
                    for (String field : header.split(";")) {
                        if (field.startsWith("length=")) length = Long.parseLong(field.substring(7));
                        if (field.startsWith("subtitles=")) for (String name : field.substring(10).split("\\|")) tracks.add(new Object[]{tracks.size() + 1, name});
                    }
                    seekable = playing = true;
                    anchor = SystemClock.uptimeMillis();
                    emit(MediaPlayer.Event.Playing, 0);
                    emit(MediaPlayer.Event.SeekableChanged, 1);
                    emit(MediaPlayer.Event.LengthChanged, length);
                    tick();
                });
            }, "vlc-stand-in").start();
        }

        /** The first line of what the location (http or file) holds, or null when it does not open (an http error too). */
        private static String header(String mrl) {
            try (InputStream in = new URL(mrl).openConnection().getInputStream()) {
                return new String(in.readNBytes(256), StandardCharsets.UTF_8).split("\n", 2)[0];
            } catch (Exception unreadable) { return null; }
        }

        private void tick() {
            main.removeCallbacks(tick);
            if (!playing) return;
            long now = getTime();
            // Without a length in the header this never ends, where libVLC sends EndReached when
            // the stream runs out.
            if (length > 0 && now >= length) {
                time = length;
                playing = false;
                emit(MediaPlayer.Event.EndReached, 0);
                return;
            }
            emit(MediaPlayer.Event.TimeChanged, now);
            main.postDelayed(tick, 250);
        }

        @Implementation protected void nativeStop() {
            opened++;
            opening = playing = seekable = false;
            time = length = 0;
            main.removeCallbacks(tick);
        }

        @Implementation public void pause() {
            if (!playing) return;
            time = getTime();
            playing = false;
            emit(MediaPlayer.Event.Paused, 0);
        }

        @Implementation public boolean isPlaying() { return playing; }
        @Implementation public boolean isSeekable() { return seekable; }
        @Implementation public long getLength() { return length; }
        @Implementation public long getTime() { return playing ? time + SystemClock.uptimeMillis() - anchor : time; }

        @Implementation public long nativeSetTime(long to, boolean fast) {
            if (!seekable) return -1;
            time = Math.max(0, length > 0 ? Math.min(to, length) : to);
            anchor = SystemClock.uptimeMillis();
            return 0;
        }

        @Implementation protected MediaPlayer.TrackDescription[] nativeGetSpuTracks() {
            if (tracks.isEmpty()) return null;
            List<MediaPlayer.TrackDescription> out = new ArrayList<>();
            out.add(track(-1, "Disable"));
            for (Object[] t : tracks) out.add(track((Integer) t[0], (String) t[1]));
            return out.toArray(new MediaPlayer.TrackDescription[0]);
        }

        private static MediaPlayer.TrackDescription track(int id, String name) {
            return ReflectionHelpers.callStaticMethod(MediaPlayer.class, "createTrackDescriptionFromNative",
                    ClassParameter.from(int.class, id), ClassParameter.from(String.class, name));
        }

        @Implementation protected int nativeGetSpuTrack() { return spu; }
        /**
         * Any id is taken and true returned, where libVLC refuses a track it does not have.
         */
        @Implementation protected boolean nativeSetSpuTrack(int id) { spu = id; return true; }

        /** As libVLC, the slave is queued (true); it becomes a subtitle track only if its location is a readable file. */
        @Implementation protected boolean nativeAddSlave(int type, String mrl, boolean select) {
            File file = mrl.startsWith("file:") ? new File(Uri.parse(mrl).getPath()) : null;
            if (file != null && file.isFile() && file.length() > 0) {
                int id = tracks.size() + 1;
                tracks.add(new Object[]{id, file.getName()});
                if (select) spu = id;
            }
            return true;
        }
    }
}
