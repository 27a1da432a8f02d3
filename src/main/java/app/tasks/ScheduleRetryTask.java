/*
 * Does one of three jobs for a channel, chosen by which constructor built the task. Kind 0 loads
 * the channel's schedule unless the guide already holds one, and posts the outcome as a
 * ScheduleResultTask. Kind 1 hands the channel back to prefetchChannel with the next attempt
 * number. Kind 2 applies a loaded schedule to playback. The executor field holds an
 * ExecutorService for kinds 0 and 1 but the loaded ScheduleCycle, possibly null, for kind 2.
 * Likewise, index is an attempt number for kinds 0 and 1 but a tune generation for kind 2.
 */
package app.tasks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import stream.backwhen.MainActivity;

public final class ScheduleRetryTask implements Runnable {
   public final int kind;
   public final int index;
   public final MainActivity activity;
   public final Object executor;
   public final Channel channel;

   public ScheduleRetryTask(int index, MainActivity activity, ScheduleCycle schedule, Channel channel) {
      this.kind = 2;
      this.index = index;
      this.activity = activity;
      this.executor = schedule;
      this.channel = channel;
   }

   @Override
   public final void run() {
      Channel channel = this.channel;
      int index = this.index;
      MainActivity activity = this.activity;
      Object executor = this.executor;
      switch (this.kind) {
         case 0: {
            GuideView guideView = activity.guideView;
            ConcurrentHashMap<String, ScheduleCycle> schedules = guideView.getSchedules();
            // If the schedule arrived in the meantime, nothing is loaded or posted, which ends the
            // retry chain for this channel.
            if (!schedules.containsKey(channel.id)) {
               ScheduleCycle schedule = BackwhenApi.loadSchedule(activity, channel);
               activity.mainHandler.post(new ScheduleResultTask(schedule, activity, channel, index, (ExecutorService)executor));
            }

            return;
         }
         case 1: {
            activity.prefetchChannel(channel, (ExecutorService)executor, index + 1);
            return;
         }
         default:
            // Only apply the result if no other channel was tuned in the meantime
            if (index == activity.tuneGeneration) {
               ScheduleCycle schedule = (ScheduleCycle)executor;
               if (schedule != null) {
                  activity.guideView.getSchedules().put(channel.id, schedule);
                  activity.playScheduledSlot(schedule);
               } else {
                  activity.showNoSignal();
               }
            }

            return;
      }
   }

   public ScheduleRetryTask(MainActivity activity, Channel channel, int index, ExecutorService executor) {
      this.kind = 0;
      this.activity = activity;
      this.channel = channel;
      this.index = index;
      this.executor = executor;
   }

   public ScheduleRetryTask(MainActivity activity, Channel channel, ExecutorService executor, int index) {
      this.kind = 1;
      this.activity = activity;
      this.channel = channel;
      this.executor = executor;
      this.index = index;
   }
}
