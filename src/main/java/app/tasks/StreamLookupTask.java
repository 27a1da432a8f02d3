/*
 * Looks up data for one channel and reports back through mainHandler, with index as the tune
 * generation the result is later checked against. Kind 0 loads the channel's schedule and posts it
 * as a ScheduleRetryTask of kind 2. Any other kind resolves a stream URL and posts a
 * MainActivityTask of kind 0, which plays it or shows no signal while the generation still
 * matches.
 */
package app.tasks;

import java.util.Objects;

import kotlin.Result;
import stream.backwhen.MainActivity;

public final class StreamLookupTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final Channel channel;
   public final int index;

   public StreamLookupTask(MainActivity activity, Channel channel, int index, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.channel = channel;
      this.index = index;
   }

   @Override
   public final void run() {
      int index = this.index;
      Channel channel = this.channel;
      MainActivity activity = this.activity;
      switch (this.kind) {
         case 0: {
            ScheduleCycle schedule = BackwhenApi.loadSchedule(activity, channel);
            activity.mainHandler.post(new ScheduleRetryTask(index, activity, schedule, channel));
            return;
         }
         default: {
            Object result;
            try {
               BackwhenApi api = BackwhenApi.instance;
               String streamId = channel.plutoId;
               // A null plutoId throws here, so it ends as a null URL and is shown as no signal.
               Objects.requireNonNull(streamId);
               result = api.getStreamUrl(streamId, activity.sameChannel);
            } catch (Throwable e) {
               result = new Result.Failure(e);
            }

            String url = (String)(result instanceof Result.Failure ? null : result);
            activity.mainHandler.post(new MainActivityTask(index, activity, url, 0));
            return;
         }
      }
   }
}
