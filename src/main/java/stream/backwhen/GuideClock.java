/*
 * Formats an instant as a 12-hour UK time with a spelled-out suffix, so 13:05 gives "1:05 p.m."
 * and 00:30 gives "12:30 a.m.".
 */
package stream.backwhen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class GuideClock {
    public static String format(long epochMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        // The calendar and the formatter both use the default time zone.
        return new SimpleDateFormat("h:mm", Locale.UK).format(new Date(epochMillis))
                + (calendar.get(Calendar.HOUR_OF_DAY) < 12 ? " a.m." : " p.m.");
    }
}
