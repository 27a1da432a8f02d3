/*
 * Runs one of several jobs for MainActivity, chosen by kind. The jobs are network fetches of the
 * channel lineup, pod schedules, programme guide, weather and app updates; tuning from typed
 * digits; and a few guide and lifecycle actions. Each fetch makes its blocking calls on the thread
 * that runs this task and wraps any Throwable in a kotlin Result.Failure, which becomes null. It
 * then hands the outcome to activity.mainHandler, so UI changes happen on that handler's thread.
 * Kinds 4 and 6 are repeating timers on mainHandler: each run hands kind 3 or 5 to
 * activity.ioExecutor and posts a fresh copy of itself for the next round.
 */
package app.tasks;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clips.ClipStore;
import app.ui.ActivityUpdate;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.FilesKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import stream.backwhen.MainActivity;
import stream.backwhen.RetroProviderSession;

public final class BackgroundTask implements Runnable {
   /**
    * Selects the branch of run: 0 to 12 each have a case, and any other value, negative ones
    * included, falls through to default.
    */
   public final int kind;
   public final MainActivity activity;

   public BackgroundTask(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;

      // In each fetch case, result first holds the parsed value and is replaced by Result.Failure
      // on any Throwable, so a failure midway discards all partial work of that case.
      switch (this.kind) {
         case 0: {
            // The whole lineup fetch is skipped while RetroProviderSession reports a lineup:
            // nothing is fetched, cached or posted.
            if (RetroProviderSession.lineup() != null) {
               return;
            }

            Object result;
            try {
               String body = BackwhenApi.fetchText(12000, "https://guide-server.example/api/lineup");
               result = BackwhenApi.parseChannels(body);
               File filesDir = activity.getFilesDir();
               // The body is written to lineup.json only after parseChannels returned, so an
               // unparseable body is never cached. A failed write still turns the result into a
               // failure, and nothing is posted even though parsing succeeded.
               FilesKt.writeText(new File(filesDir, "lineup.json"), body, Charsets.UTF_8);
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            List channels = (List)(result instanceof Result.Failure ? null : result);
            if (channels != null) {
               // ActivityUpdate kind 2 carries the parsed channel list. Nothing is posted when the
               // result is null or a failure.
               activity.mainHandler.post(new ActivityUpdate(activity, channels, 2));
            }

            return;
         }
         case 1: {
            // This is the same guard as case 0; lineup is read only to decide whether to skip.
            String lineup = RetroProviderSession.lineup();
            if (lineup != null) {
               return;
            }

            Object result;
            try {
               String body = BackwhenApi.fetchText(30000, "https://guide-server.example/api/schedules?pods=1&hours=24");
               JSONObject schedulesObj = new JSONObject(body).getJSONObject("schedules");
               HashMap parsed = new HashMap<>();
               result = parsed;
               // Each key of "schedules" is a pod id whose value must be an object. A non-object
               // value throws and discards every pod parsed so far.
               Iterator<String> podIds = schedulesObj.keys();

               while(podIds.hasNext()) {
                  String podId = podIds.next();
                  JSONObject slotObj = schedulesObj.getJSONObject(podId);
                  ScheduleCycle schedule = BackwhenApi.parseSchedule(slotObj);
                  // A pod whose schedule parses to null is left out of the map and is not cached.
                  if (schedule != null) {
                     parsed.put(podId, schedule);

                     // Caching to disk is best effort
                     try {
                        File filesDir = activity.getFilesDir();
                        File cacheFile = new File(filesDir, "sched_" + podId + ".json");
                        String basePath = filesDir.getCanonicalPath() + File.separator;
                        // The file is written only when its canonical path lies inside filesDir. A
                        // pod id such as "../x" that would resolve outside it is not cached, but
                        // its schedule stays in the map.
                        if (cacheFile.getCanonicalPath().startsWith(basePath)) {
                           String slotText = slotObj.toString();
                           FilesKt.writeText(cacheFile, slotText, Charsets.UTF_8);
                        }
                     } catch (Throwable ignored) {
                     }
                  }
               }

               // An empty map is reported as null, the same as a failed fetch.
               if (parsed.isEmpty()) {
                  result = null;
               }
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            Map schedules = (Map)(result instanceof Result.Failure ? null : result);
            // Unlike case 0, ScheduleRunnable is posted even when schedules is null, so the main
            // thread learns of failures too.
            activity.mainHandler.post(new ScheduleRunnable(schedules, activity));
            return;
         }
         case 2: {
            String digits = activity.guideView.getDigits();

            // Read the typed digits as a base-10 int; null when they are not a valid int
            int length = digits.length();
            Integer number;
            parse: {
               if (length == 0) {
                  number = null;
                  break parse;
               }
               char first = digits.charAt(0);
               // The value is built as a negative number so that Integer.MIN_VALUE fits. limit is
               // -Integer.MAX_VALUE for unsigned or "+" input and Integer.MIN_VALUE after a minus
               // sign.
               int limit = -Integer.MAX_VALUE;
               boolean negative;
               int start;
               if (first < '0') {
                  // A lone "-" or "+" is not a number. Any other leading character below '0', such
                  // as a space, also yields null.
                  if (length == 1) {
                     number = null;
                     break parse;
                  }
                  if (first == '-') {
                     negative = true;
                     limit = Integer.MIN_VALUE;
                  } else if (first == '+') {
                     negative = false;
                  } else {
                     number = null;
                     break parse;
                  }
                  start = 1;
               } else {
                  negative = false;
                  start = 0;
               }

               // Overflow guard for the widest radix, narrowed to the real limit when reached
               int limitForMaxRadix = -59652323;
               int limitBeforeMul = limitForMaxRadix;
               int value = 0;
               for (int position = start; position < length; position++) {
                  // Character.digit accepts any Unicode decimal digit, not only ASCII '0' to '9'.
                  int digit = Character.digit(digits.charAt(position), 10);
                  if (digit < 0) {
                     number = null;
                     break parse;
                  }
                  // value is checked before multiplying. The first time it falls below the wide
                  // guard, the guard narrows to limit / 10, and falling below that as well means
                  // the multiplication would overflow.
                  if (value < limitBeforeMul) {
                     if (limitBeforeMul != limitForMaxRadix) {
                        number = null;
                        break parse;
                     }
                     limitBeforeMul = limit / 10;
                     if (value < limitBeforeMul) {
                        number = null;
                        break parse;
                     }
                  }
                  value *= 10;
                  // For example, with "2147483647", nine digits give -214748364, which equals
                  // limit / 10 and passes. Times ten gives -2147483640, and with digit 7 limit +
                  // digit is also -2147483640, so value ends at -2147483647. With a final 8, limit
                  // + digit is -2147483639 and the result is null.
                  if (value < limit + digit) {
                     number = null;
                     break parse;
                  }
                  value -= digit;
               }
               // Only the sign flag decides the result, so the negative accumulator is flipped
               // back for unsigned or "+" input.
               number = negative ? Integer.valueOf(value) : Integer.valueOf(-value);
            }

            // The typed digits are cleared whether or not they matched a channel.
            activity.guideView.setDigits("");

            // This is a linear search for the first channel whose number equals the typed number.
            // index is its position in activity.channels, or -1 when nothing matches or number is
            // null.
            Iterator channelIterator = activity.channels.iterator();
            int index = 0;
            while (true) {
               if (!channelIterator.hasNext()) {
                  index = -1;
                  break;
               }
               int channelNumber = ((Channel)channelIterator.next()).number;
               if (number != null && channelNumber == number.intValue()) {
                  break;
               }
               index++;
            }

            if (index >= 0) {
               // Tuning, selection and prefetching all use the same list index. With no match, the
               // guide is only redrawn, so the cleared digits show.
               activity.tuneChannel(index, true);
               activity.guideView.setSel(index);
               activity.prefetchNear(index);
            } else {
               activity.guideView.invalidate();
            }

            return;
         }
         // The update check, run at start and every 6 hours by case 4. GET
         // https://updates.example/api/update gives {"version":"1.93","sha256":"<hex>"}; a version
         // above the "1.92" that EventReporter sends is offered through UpdateDownloader mode 2.
         case 3: {
            Object result;
            try {
               JSONObject json = new JSONObject(BackwhenApi.fetchText(12000, "https://updates.example/api/update"));
               String version = json.getString("version");
               // Parts are split on literal dots. A part that is not a number makes
               // Integer.parseInt throw, which ends the check as a failure.
               String[] offered = version.split("\\.");
               String[] current = "1.92".split("\\.");
               // Dotted parts compare as numbers, a missing part as 0, so 1.100 is above 1.92.
               int order = 0;
               // The loop stops at the first part that differs. For example, "1.92.1" against
               // "1.92" ties on 1 and on 92, then compares 1 with 0 and gives order 1.
               for (int i = 0; order == 0 && i < Math.max(offered.length, current.length); i++) {
                  order = Integer.compare(i < offered.length ? Integer.parseInt(offered[i]) : 0, i < current.length ? Integer.parseInt(current[i]) : 0);
               }
               // An equal or older version gives null rather than an UpdateInfo.
               result = order > 0 ? new UpdateInfo(version, json.getString("sha256")) : null;
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            UpdateInfo info = (UpdateInfo)(result instanceof Result.Failure ? null : result);
            // Nothing is posted when the check failed or offers no newer version.
            if (info != null) {
               activity.mainHandler.post(new UpdateDownloader(activity, info, 2));
            }

            return;
         }
         case 4: {
            activity.ioExecutor.execute(new BackgroundTask(activity, 3));
            // 21600000 ms is six hours. Each run posts the next one, so one posted kind 4 keeps
            // repeating, and posting another starts a second chain.
            activity.mainHandler.postDelayed(new BackgroundTask(activity, 4), 21600000L);
            return;
         }
         case 5: {
            Object result;
            try {
               String body = BackwhenApi.fetchText(20000, "https://guide-server.example/api/epg");
               JSONObject programs = new JSONObject(body).getJSONObject("programs");
               Iterator<String> keys = programs.keys();
               Sequence keySequence = SequencesKt.asSequence(keys);
               // constrainOnce limits the key sequence to a single pass, matching the single-use
               // Iterator returned by keys().
               Sequence showIds = SequencesKt.constrainOnce(keySequence);
               // The LinkedHashMap keeps shows in the order the JSON keys were iterated.
               LinkedHashMap byShow = new LinkedHashMap<>();
               result = byShow;

               for (Iterator showIterator = showIds.iterator(); showIterator.hasNext();) {
                  Object show = showIterator.next();
                  JSONArray group = programs.getJSONArray((String) show);
                  IntRange indices = RangesKt.until(0, group.length());
                  // The capacity is the size of the range, which is the group's length.
                  int capacity = CollectionsKt.collectionSizeOrDefault(indices, 10);
                  ArrayList programmes = new ArrayList<>(capacity);
                  Iterator indexIterator = indices.iterator();

                  while(indexIterator.hasNext()) {
                     // Each row is an array of start, end, title and an optional fourth item. A
                     // missing fourth item becomes "" through optString, while the first three are
                     // required.
                     JSONArray row = group.getJSONArray(((IntIterator) indexIterator).nextInt());
                     long start = row.getLong(0);
                     long end = row.getLong(1);
                     String title = row.getString(2);
                     String extra = row.optString(3);
                     programmes.add(new Programme(start, end, title, extra));
                  }

                  byShow.put(show, programmes);
               }
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            Map map = (Map)(result instanceof Result.Failure ? null : result);
            if (map != null) {
               // This is posted only on success, and it uses the other ScheduleRunnable
               // constructor, with the activity first.
               activity.mainHandler.post(new ScheduleRunnable(activity, map));
            }

            return;
         }
         case 6: {
            activity.ioExecutor.execute(new BackgroundTask(activity, 5));
            // This follows the same pattern as case 4 for the guide: kind 5 runs on ioExecutor
            // every 3600000 ms, which is one hour.
            activity.mainHandler.postDelayed(new BackgroundTask(activity, 6), 3600000L);
            return;
         }
         case 7: {
            Object result;
            try {
               ClipStore.syncClips(activity);
               result = Unit.INSTANCE;
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            // The clip sync outcome is only logged; nothing is posted to the main thread.
            boolean failed = result instanceof Result.Failure;
            Throwable error;
            if (failed) {
               error = ((Result.Failure)result).exception;
            } else {
               error = null;
            }

            if (error != null) {
               Log.i("BWPOD", "clip sync failed: " + error);
            }

            if (!failed) {
               // listClips is called only after a successful sync, so a failed sync logs just the
               // error.
               Log.i("BWPOD", "clip sync done: " + ClipStore.listClips(activity).size() + " clips ready");
            }

            return;
         }
         case 8: {
            Object result;
            try {
               String body = BackwhenApi.fetchText(20000, "https://guide-server.example/api/weather");
               JSONObject json = new JSONObject(body);
               JSONObject nowObj = json.getJSONObject("now");
               JSONArray periods = json.getJSONArray("periods");
               // optString gives "" rather than null when city or state is missing.
               String city = json.optString("city");
               String state = json.optString("state");
               Integer tempF = BackwhenApi.getNullableInt(nowObj, "tempF");
               String text = nowObj.optString("text");
               Integer windMph = BackwhenApi.getNullableInt(nowObj, "windMph");
               String windDir = nowObj.optString("windDir");
               Integer humidity = BackwhenApi.getNullableInt(nowObj, "humidity");
               // isNull is true for a missing key as well as for JSON null, so getDouble runs only
               // when a value is present.
               Double pressureIn = nowObj.isNull("pressureIn") ? null : Double.valueOf(nowObj.getDouble("pressureIn"));
               Integer visibilityMi = BackwhenApi.getNullableInt(nowObj, "visibilityMi");
               IntRange indices = RangesKt.until(0, periods.length());
               int capacity = CollectionsKt.collectionSizeOrDefault(indices, 10);
               ArrayList forecast = new ArrayList<>(capacity);
               Iterator indexIterator = indices.iterator();

               while(indexIterator.hasNext()) {
                  JSONObject periodObj = periods.getJSONObject(((IntIterator) indexIterator).nextInt());
                  // Each period needs name, tempF, short and detail. A missing or mistyped one
                  // fails the whole report.
                  String name = periodObj.getString("name");
                  int periodTempF = periodObj.getInt("tempF");
                  periodObj.getBoolean("day");
                  String shortText = periodObj.getString("short");
                  String detail = periodObj.getString("detail");
                  forecast.add(new ForecastPeriod(periodTempF, name, shortText, detail));
               }

               result = new WeatherReport(city, state, tempF, text, windMph, windDir, humidity, pressureIn, visibilityMi, forecast);
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            WeatherReport report = (WeatherReport)(result instanceof Result.Failure ? null : result);
            // ActivityUpdate kind 3 is posted even when report is null after a failure.
            activity.mainHandler.post(new ActivityUpdate(report, activity, 3));
            return;
         }
         case 9: {
            Object result;
            try {
               String body = BackwhenApi.fetchText(25000, "https://guide-server.example/api/weather/extra");
               JSONObject json = new JSONObject(body);
               // Every top-level section is optional. A missing radar leaves its three URLs null,
               // and missing cities or alerts give the range 0 until 0 and so empty lists.
               JSONObject radar = json.optJSONObject("radar");
               JSONArray cities = json.optJSONArray("cities");
               JSONArray alerts = json.optJSONArray("alerts");
               JSONObject briefing = json.optJSONObject("briefing");
               // On a radar object that is present, optString gives "" for a missing key, not
               // null.
               String station = radar != null ? radar.optString("station") : null;
               String loop = radar != null ? radar.optString("loop") : null;
               String still = radar != null ? radar.optString("still") : null;

               IntRange cityIndices = RangesKt.until(0, cities != null ? cities.length() : 0);
               int cityCapacity = CollectionsKt.collectionSizeOrDefault(cityIndices, 10);
               ArrayList cityList = new ArrayList<>(cityCapacity);
               Iterator cityIterator = cityIndices.iterator();

               while(cityIterator.hasNext()) {
                  int position = ((IntIterator) cityIterator).nextInt();
                  JSONObject cityObj = cities.getJSONObject(position);
                  // City entries require name, tempF, text, hi and lo; any gap fails the whole
                  // result.
                  String name = cityObj.getString("name");
                  int tempF = cityObj.getInt("tempF");
                  String text = cityObj.getString("text");
                  cityObj.getInt("windMph");
                  int high = cityObj.getInt("hi");
                  int low = cityObj.getInt("lo");
                  cityList.add(new CityWeather(name, tempF, text, high, low));
               }

               IntRange alertIndices = RangesKt.until(0, alerts != null ? alerts.length() : 0);
               int alertCapacity = CollectionsKt.collectionSizeOrDefault(alertIndices, 10);
               ArrayList alertList = new ArrayList<>(alertCapacity);
               Iterator alertIterator = alertIndices.iterator();

               while(alertIterator.hasNext()) {
                  int position = ((IntIterator) alertIterator).nextInt();
                  JSONObject alertObj = alerts.getJSONObject(position);
                  // Alert fields all use optString, so a missing field becomes "" and never fails
                  // the result.
                  String event = alertObj.optString("event");
                  String severity = alertObj.optString("severity");
                  String headline = alertObj.optString("headline");
                  String text = alertObj.optString("text");
                  alertList.add(new StringTriple(event, severity, headline, text));
               }

               String briefingTitle = briefing != null ? briefing.optString("title") : null;
               String briefingText = briefing != null ? briefing.optString("text") : null;
               result = new WeatherInfo(station, loop, still, cityList, alertList, briefingTitle, briefingText);
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            WeatherInfo info = (WeatherInfo)(result instanceof Result.Failure ? null : result);
            if (info != null) {
               String stillUrl = info.stillUrl;
               String imageUrl = info.loopUrl;
               if (imageUrl == null) {
                  imageUrl = stillUrl;
               }

               // Prefer the preferred radar image, fall back to the still one
               byte[] image;
               if (imageUrl != null) {
                  image = BackwhenApi.downloadBytes(imageUrl);
                  if (image == null) {
                     if (stillUrl != null) {
                        image = BackwhenApi.downloadBytes(stillUrl);
                     } else {
                        image = null;
                     }
                  }
               } else {
                  image = null;
               }

               // The image downloads above run on this task's thread before anything is posted. If
               // they give null, the WeatherInfo is still posted with a null image.
               activity.mainHandler.post(new DispatchRunnable(image, activity, info));
            }

            return;
         }
         case 10: {
            activity.startBackgroundTasks();
            return;
         }
         case 11:
            // Only the banner is dismissed; any other mode is left as it is.
            if (activity.guideView.getMode() == Mode.BANNER) {
               activity.setViewMode(Mode.HIDDEN);
            }

            return;
         case 12: {
            activity.startRefreshCycle();
            return;
         }
         default: {
            // Any kind outside 0 to 12 ends the swap with the reason "90 s cap".
            activity.endSwap("90 s cap");
         }
      }
   }
}
