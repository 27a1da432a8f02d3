package app.tasks;

import java.util.Comparator;

/**
 * Kind 0 compares Asset objects by duration and any other kind compares Channel objects by number.
 * Passing the wrong type throws ClassCastException.
 */
public final class EntryComparator implements Comparator {
   public final int kind;

   public EntryComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object object, Object otherObject) {
      switch(this.kind) {
      case 0:
         // Longest duration first
         Double otherDuration = ((Asset)otherObject).duration;
         Double duration = ((Asset)object).duration;
         if (otherDuration == duration) {
            return 0;
         }

         // Reversed operands give descending order.
         return otherDuration.compareTo(duration);
      default:
         // Lowest channel number first
         Integer number = ((Channel)object).number;
         Integer otherNumber = ((Channel)otherObject).number;
         if (number == otherNumber) {
            return 0;
         }

         return number.compareTo(otherNumber);
      }
   }
}
