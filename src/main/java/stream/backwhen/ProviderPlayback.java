/*
 * Plays one provider video in a fullscreen activity, trying VlcPlayback first and falling back to
 * a VideoView when VLC cannot open. The static next fields carry the title, address and favourite
 * from the open methods to onCreate, which reads and clears them, so each launch consumes them
 * once. EpisodeProgress, read from the launching intent, supplies the resume position and is saved
 * on pause. The lifecycle methods pause, restore and release whichever player is active.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** Provider-only VOD player. */
public final class ProviderPlayback extends Activity {
    /**
     * Set by open, openEpisode or openMovie just before startActivity; onCreate must run before
     * another open call overwrites them.
     */
    private static String nextTitle;
    private static String nextUrl;
    private static CategoryOptions.Favourite nextFavourite;
    private VideoView player;
    private VlcPlayback vlc;
    private VodControls vodControls;
    private EpisodeProgress progress;
    private int position;
    private boolean playWhenReady = true;

    static void open(Activity parent, String title, String url) {
        nextTitle = title;
        nextUrl = url;
        parent.startActivity(new Intent(parent, ProviderPlayback.class));
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String title = nextTitle;
        String url = nextUrl;
        nextTitle = null;
        nextUrl = null;
        // Clearing the favourite here keeps a later open or openEpisode, which leave it unset,
        // from reusing a movie's favourite.
        CategoryOptions.Favourite favourite = nextFavourite;
        nextFavourite = null;
        // A later onCreate, such as a recreation, finds the fields already cleared and finishes
        // instead of playing.
        if (url == null) { finish(); return; }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root=new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        progress=EpisodeProgress.from(this);
        if (progress != null) position=progress.start();
        vlc=VlcPlayback.open(this,root,title,url,progress);
        if (vlc != null) {
            vodControls=VodControls.forVlc(this,root,vlc,favourite);
            return;
        }
        // The VideoView path plays only what VlcPlayback.firstSource returns for url.
        url=VlcPlayback.firstSource(url);
        player=new VideoView(this);
        root.addView(player,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        vodControls=VodControls.forAndroid(this,root,player,favourite);
        // Returning true marks the error as handled, so only this dialog appears; both Back and
        // cancelling it close the player.
        player.setOnErrorListener((p,w,e) -> {
            new AlertDialog.Builder(this).setTitle(title).setMessage("This stream could not be played on this device.")
                    .setPositiveButton("Back",(d,b) -> finish()).setOnCancelListener(d -> finish()).show();
            return true;
        });
        player.setOnPreparedListener(p -> {
            if (vodControls != null) vodControls.prepared(p);
            if (position > 0) player.seekTo(position);
            if (playWhenReady) player.start();
        });
        EpisodeProgress.attachVideoView(progress,player);
        player.setVideoURI(Uri.parse(url));
        player.requestFocus();
        player.start();
    }

    @Override public boolean onKeyDown(int keyCode,KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override protected void onPause() {
        super.onPause();
        AnnouncementWatcher.stop(this);
        if (vodControls != null) vodControls.hide();
        if (vlc != null) {
            // When finishing, VLC only saves progress; otherwise it is moved to the background,
            // and onResume brings it back with foreground.
            if (isFinishing()) vlc.saveProgress();
            else vlc.background();
        }
        if (player != null) {
            EpisodeProgress.saveVideoView(progress,player);
            // Position and playing state are captured before pausing, so onResume seeks back and
            // restarts only a video that was playing.
            position=player.getCurrentPosition();
            playWhenReady=player.isPlaying();
            player.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        AnnouncementWatcher.start(this,false);
        if (vlc != null) vlc.foreground();
        if (player != null && position > 0) player.seekTo(position);
        if (player != null && playWhenReady) player.start();
    }

    @Override protected void onDestroy() {
        if (vlc != null) vlc.close();
        if (player != null) player.stopPlayback();
        if (vodControls != null) vodControls.dispose();
        super.onDestroy();
    }

    static void openEpisode(Activity parent,String title,String url,String key,int start) {
        nextTitle=title;
        nextUrl=url;
        Intent intent=new Intent(parent,ProviderPlayback.class);
        EpisodeProgress.addToIntent(intent,key,start);
        parent.startActivity(intent);
    }

    static void openMovie(Activity parent,String title,String url,CategoryOptions.Favourite favourite,String key,int start) {
        nextFavourite=favourite;
        openEpisode(parent,title,url,key,start);
    }

    /**
     * The controls get every key first, including Back, before onKeyDown sees it.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (vodControls != null && vodControls.handle(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
