package app.tasks;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;

import stream.backwhen.MainActivity;

/**
 * target is a MainActivity for kinds 0 and 1, a CopyOnWriteArraySet for kind 2, and an n0.b_2 for
 * any other kind. A mismatch throws ClassCastException.
 */
public final class MainActivityTask implements Runnable {
   public final int kind;
   public final int index;
   public final Object target;
   public final Object payload;

   public MainActivityTask(int index, MainActivity activity, Object payload, int kind) {
      this.kind = kind;
      this.index = index;
      this.target = activity;
      this.payload = payload;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            MainActivity activity = (MainActivity)this.target;
            // A result for an older tune generation is dropped, so it cannot override the channel
            // tuned since.
            if (this.index == activity.tuneGeneration) {
               String url = (String)this.payload;
               if (url != null) {
                  activity.playStream(url, 0L);
               } else {
                  activity.showNoSignal();
               }
            }

            return;
         }
         case 1: {
            MainActivity activity = (MainActivity)this.target;
            if (this.index == activity.tuneGeneration) {
               activity.playScheduledSlot((Schedule)this.payload);
            }

            return;
         }
         case 2:
            for (j.i_2 holder : (CopyOnWriteArraySet<j.i_2>)this.target) {
               if (!holder.d) {
                  int flag = this.index;
                  // An index of -1 skips only this call; c is still set for every holder whose d
                  // is false.
                  if (flag != -1) {
                     holder.b.a(flag);
                  }

                  holder.c = true;
                  ((j.g_2)this.payload).f(holder.a);
               }
            }

            return;
         default:
            ((n0.b_2)this.target).b.r(this.index, (Serializable)this.payload);
      }
   }

   public MainActivityTask(Object target, int index, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.index = index;
      this.payload = payload;
   }
}
