/*
 * Time tests on Unix seconds: a reminder is due only when undelivered and at most LEAD (180 s)
 * before its start.
 */
package stream.backwhen;

final class ReminderRules {
    static final long LEAD = 180;
    static boolean due(long start, long now, boolean delivered) {
        return !delivered && start > now && start - now <= LEAD;
    }
    static boolean expired(long start, long now) {
        return start <= now;
    }
}
