/*
 * Applies the result of a schedule load for one channel. A schedule is stored in the guide under
 * channel.id and any failed mark for that id is cleared. A null result marks the id failed and may
 * schedule another attempt. The guide is redrawn in both cases.
 */
package app.tasks;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

import stream.backwhen.MainActivity;

public final class ScheduleResultTask implements Runnable {
   public final ScheduleCycle schedule;
   public final MainActivity activity;
   public final Channel channel;
   public final int index;
   public final ExecutorService executor;

   public ScheduleResultTask(ScheduleCycle schedule, MainActivity activity, Channel channel, int index, ExecutorService executor) {
      this.schedule = schedule;
      this.activity = activity;
      this.channel = channel;
      this.index = index;
      this.executor = executor;
   }

   @Override
   public final void run() {
      ScheduleCycle schedule = this.schedule;
      MainActivity activity = this.activity;
      Channel channel = this.channel;
      if (schedule != null) {
         activity.guideView.getSchedules().put(channel.id, schedule);
         activity.guideView.getFailed().remove(channel.id);
      } else {
         activity.guideView.getFailed().add(channel.id);
         int attempt = this.index;
         // Retry a few times with a growing delay
         if (attempt < 4) {
            Handler handler = activity.mainHandler;
            ScheduleRetryTask retry = new ScheduleRetryTask(activity, channel, this.executor, attempt);
            attempt++;
            // The retry is built before attempt is incremented and calls prefetchChannel with
            // attempt + 1. Attempts 0 to 3 therefore retry after 6, 12, 18 and 24 seconds, and
            // attempt 4 stops.
            handler.postDelayed(retry, attempt * 6000L);
         }
      }

      activity.guideView.invalidate();
   }
}
