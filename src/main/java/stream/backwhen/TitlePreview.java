/*
 * Side panel placed beside a title list, showing the poster, name, synopsis and a Play or View
 * episodes button for the row the list has selected. Each selection goes through show, which fills
 * in local text at once and schedules load 170 ms later, so fast scrolling does not start fetches.
 * load serves a cached result or submits details to a single background thread, which may request
 * title info from the session and download the poster, then posts the result to the main thread.
 * The field current is the shared state: a result is rendered only if its row is still current,
 * and detaching shuts the worker down.
 */
package stream.backwhen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class TitlePreview extends LinearLayout implements AdapterView.OnItemSelectedListener {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * The cache counts entries, 24 results including their bitmaps; keys carry a kind prefix so a
   * movie and a series with the same numeric ID do not collide.
   */
  private final LruCache<String,Details> cache = new LruCache<>(24);
  private final ImageView poster; private final TextView name; private final TextView synopsis; private final Button action; private final RetroProviderSession session;
  /**
   * One Runnable instance is kept so that removeCallbacks can cancel a delay that is still
   * waiting.
   */
  private final Runnable startPreview = this::load; private ProgressBar progressBar;
  private List<ProviderCategories.Row> rows; private ProviderCategories.Row current; private Future<?> pending;
  private TitlePreview(Context context, RetroProviderSession s) {
    super(context); session = s; setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL); setPadding(dp(12), dp(8), dp(12), dp(8));
    GradientDrawable shell = new GradientDrawable(); shell.setColor(0xff17275d); shell.setCornerRadius(dp(6)); shell.setStroke(dp(1), 0xff748ac4); setBackground(shell);
    poster = new ImageView(context); poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    progressBar = EpisodeProgress.addPoster(this, poster, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    EpisodeProgress.watchPreview(this);
    name = new TextView(context); name.setTextColor(0xffffd56e); name.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    name.setTextSize(18); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(0,dp(8),0,dp(4)); addView(name,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    synopsis = new TextView(context); synopsis.setTextColor(0xffe0e3ed); synopsis.setTextSize(14); synopsis.setMaxLines(7);
    synopsis.setEllipsize(TextUtils.TruncateAt.END); addView(synopsis,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    action=new Button(context); action.setAllCaps(false); action.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); action.setTextColor(0xff141f56);
    GradientDrawable normal=new GradientDrawable(); normal.setColor(0xffe59a42); normal.setCornerRadius(dp(4));
    GradientDrawable focused=new GradientDrawable(); focused.setColor(0xffffdf84); focused.setCornerRadius(dp(4)); focused.setStroke(dp(2), 0xffffffff);
    StateListDrawable states=new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused},focused); states.addState(new int[0],normal); action.setBackground(states);
    // The button acts on whatever row is current at click time; the panel stays hidden until a row
    // with media is shown.
    action.setOnClickListener(v->{if(current!=null)current.open.run();}); LayoutParams buttonLayout=new LayoutParams(LayoutParams.MATCH_PARENT,dp(40)); buttonLayout.topMargin=dp(8); addView(action,buttonLayout); setVisibility(GONE);
  }

  static TitlePreview attach(LinearLayout parent, ListView titles, RetroProviderSession s) {
    Context c=parent.getContext(); LinearLayout body=new LinearLayout(c); parent.addView(body,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
    body.addView(titles,new LayoutParams(0,LayoutParams.MATCH_PARENT,1)); TitlePreview preview=new TitlePreview(c,s);
    // The list and the preview each have weight 1, so they split the width equally, and the
    // preview is inset by 12 dp.
    LayoutParams side=new LayoutParams(0,LayoutParams.MATCH_PARENT,1); side.setMarginStart(preview.dp(12)); body.addView(preview,side); titles.setOnItemSelectedListener(preview);
    if (titles.getId()==View.NO_ID) titles.setId(View.generateViewId());
    // Explicit focus links send D-pad right from the list to the button and left back again; the
    // list gets an ID first if it lacks one, so the link has a target.
    preview.action.setId(View.generateViewId()); titles.setNextFocusRightId(preview.action.getId()); preview.action.setNextFocusLeftId(titles.getId());
    return preview;
  }

  void clear() { rows=null; show(null); }
  /**
   * The first row is shown at once without waiting for a selection event; an empty list hides the
   * panel.
   */
  void setRows(List<ProviderCategories.Row> values) { rows=values; show(values.isEmpty()?null:values.get(0)); }
  @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (rows!=null&&position>=0&&position<rows.size()) show(rows.get(position)); }
  @Override public void onNothingSelected(AdapterView<?> parent) { show(null); }
  /**
   * After shutdownNow, load returns early, and a result still being posted is dropped by the
   * isAttachedToWindow check.
   */
  @Override protected void onDetachedFromWindow() { clear(); worker.shutdownNow(); super.onDetachedFromWindow(); }

  private void show(ProviderCategories.Row row) {
    // Re-showing the same row is ignored, so repeated selection events do not restart loading;
    // otherwise the waiting delay is removed and any running task is interrupted before current
    // changes, and a row without media hides the panel.
    if (current==row) return; handler.removeCallbacks(startPreview); if (pending!=null) pending.cancel(true); current=row; refreshProgress(); if (row==null||row.media==null) { poster.setImageDrawable(null); setVisibility(GONE); return; }
    setVisibility(VISIBLE); name.setText(row.title); action.setText(row.series?"View episodes":"▶  Play"); poster.setImageDrawable(null);
    // Episode rows may keep their plot in a nested "info" object.
    String local=plot(row.media); if(local.isEmpty()&&row.episode)local=plot(row.media.optJSONObject("info")); synopsis.setText(local.isEmpty()?"Loading synopsis…":local);
    handler.postDelayed(startPreview,170);
  }

  private void load() {
    ProviderCategories.Row row=current; if(row==null||worker.isShutdown())return;
    // The ID field depends on the kind of row: "id" for episodes, "series_id" for series, and
    // "stream_id" otherwise; an empty ID skips the cache both when reading and when writing.
    String id=row.episode?row.media.optString("id",""):row.series?row.media.optString("series_id",""):row.media.optString("stream_id","");
    String key=(row.episode?"episode:":row.series?"series:":"movie:")+id; Details cached=id.isEmpty()?null:cache.get(key); if(cached!=null){render(cached);return;}
    // Only results that found a poster or a plot are cached, so an empty result is fetched again
    // next time; the check on current drops results for a row no longer shown.
    pending=worker.submit(()->{Details d=details(row,id); handler.post(()->{if(current!=row||!isAttachedToWindow())return; if(!id.isEmpty()&&(d.image!=null||!d.plot.isEmpty()))cache.put(key,d); render(d);});});
  }

  private Details details(ProviderCategories.Row row,String id) {
    String plot=plot(row.media); String artwork=art(row.media);
    if(row.episode){ JSONObject info=row.media.optJSONObject("info");
      if(plot.isEmpty())plot=plot(info); if(artwork.isEmpty())artwork=art(info); }
    // The remote lookup runs only for movies and series that lack a plot or artwork and have a
    // numeric ID; request or parse failures are swallowed, leaving the local values.
    if(!row.episode&&(plot.isEmpty()||artwork.isEmpty())&&id.matches("[0-9]+")) try {
      JSONObject data=new JSONObject(session.request(row.series?"get_series_info":"get_vod_info",row.series?"series_id":"vod_id",id)); JSONObject info=data.optJSONObject("info");
      if(plot.isEmpty())plot=plot(info); if(artwork.isEmpty())artwork=art(info); if(artwork.isEmpty())artwork=art(data.optJSONObject("movie_data"));
    } catch(Exception ignored){}
    // When the task was cancelled it skips the image download but still returns the plot.
    return new Details(plot,Thread.currentThread().isInterrupted()?null:image(artwork));
  }

  private void render(Details d){ synopsis.setText(d.plot.isEmpty()?"No synopsis available.":d.plot); poster.setImageBitmap(d.image); }
  static String plot(JSONObject o){ return first(o,"plot","description","overview","synopsis"); }
  static String art(JSONObject o){ return first(o,"cover","movie_image","stream_icon","poster","cover_big","tmdb_image"); }
  /**
   * Returns the first key's trimmed value that is neither empty nor "null", and "" for a null
   * object.
   */
  private static String first(JSONObject o,String... keys){ if(o==null)return""; for(String k:keys){String v=o.optString(k,"").trim(); if(!v.isEmpty()&&!"null".equalsIgnoreCase(v))return v;} return""; }

  static Bitmap image(String url) {
    // A protocol-relative URL such as "//host/a.jpg" becomes https; only http and https URLs
    // without user info are fetched, each with 2.2 s connect and read timeouts.
    HttpURLConnection connection=null; try{ URL source=new URL(url.startsWith("//")?"https:"+url:url);
      if((!source.getProtocol().equals("https")&&!source.getProtocol().equals("http"))||source.getUserInfo()!=null)return null;
      connection=(HttpURLConnection)source.openConnection(); connection.setConnectTimeout(2200); connection.setReadTimeout(2200);
      if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)return null;
      // The mark lets the stream be read again after the bounds-only decode; if that pass reads
      // beyond the 1 MiB limit, reset throws and the catch returns null.
      try(InputStream raw=new BufferedInputStream(connection.getInputStream())){ raw.mark(1_048_576); BitmapFactory.Options size=new BitmapFactory.Options(); size.inJustDecodeBounds=true; BitmapFactory.decodeStream(raw,null,size); raw.reset();
        // The sample size doubles until the longest edge is at most 700: a 2000 px edge tries 1000
        // at size 2, then settles on 500 at size 4.
        BitmapFactory.Options read=new BitmapFactory.Options(); read.inSampleSize=1; int edge=Math.max(size.outWidth,size.outHeight); while(edge/read.inSampleSize>700)read.inSampleSize*=2; return BitmapFactory.decodeStream(raw,null,read);} }
    catch(Exception failed){ return null; } finally{ if(connection!=null)connection.disconnect(); }
  }

  private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }

  void refreshProgress() { EpisodeProgress.updatePoster(progressBar,current,session); }
  /**
   * Holds the plot text and a bitmap that may be null when no image was loaded.
   */
  private static final class Details { final String plot; final Bitmap image; Details(String p,Bitmap i){plot=p; image=i;} }
}
