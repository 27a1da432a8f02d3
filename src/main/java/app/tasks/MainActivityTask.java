package app.tasks;

import java.io.Serializable;
import java.util.function.BiConsumer;

import androidx.media3.common.util.ListenerSet;

import stream.backwhen.MainActivity;

/**
 * target is a MainActivity for kinds 0 and 1, a ListenerSet for kind 2, and a BiConsumer of the
 * index and the payload for any other kind. A mismatch throws ClassCastException.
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
               activity.playScheduledSlot((ScheduleCycle)this.payload);
            }

            return;
         }
         case 2:
            // ListenerSet's holders are not public: sendEvent hands the event to every listener
            // that is not released, recording the flag unless it is -1.
            ((ListenerSet<Object>)this.target).sendEvent(this.index, (ListenerSet.Event<Object>)this.payload);
            return;
         default:
            ((BiConsumer<Integer, Serializable>)this.target).accept(this.index, (Serializable)this.payload);
      }
   }

   public MainActivityTask(Object target, int index, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.index = index;
      this.payload = payload;
   }
}
