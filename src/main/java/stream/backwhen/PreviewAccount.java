/*
 * Adds a "My Account" row whose action opens a dialog showing the signed-in username and a
 * readable expiry date for the session. The dialog is built from the PreviewOverlays panel,
 * heading and button helpers. expiryLabel() turns the raw expiry value into text. It accepts a
 * literal "0", a strictly valid yyyy-MM-dd date, or a positive epoch number in seconds or
 * milliseconds, and anything else becomes a fixed fallback message.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PreviewAccount {
    static void add(List<ProviderCategories.Row> rows, Activity activity, RetroProviderSession session) {
        rows.add(new ProviderCategories.Row("My Account", () -> show(activity, session)));
    }

    private static void show(Activity activity, RetroProviderSession session) {
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = PreviewOverlays.modernPanel(activity);
        panel.addView(PreviewOverlays.heading(activity, "My Account", 26, Color.WHITE));
        panel.addView(PreviewOverlays.heading(activity, "Username", 14, 0xffb9cdf5));
        panel.addView(PreviewOverlays.heading(activity, session.signedInUsername(), 20, Color.WHITE));
        panel.addView(PreviewOverlays.heading(activity, "Expiry date", 14, 0xffb9cdf5));
        panel.addView(PreviewOverlays.heading(activity, expiryLabel(session.expiry()), 20, Color.WHITE));
        LinearLayout buttons = new LinearLayout(activity);
        panel.addView(buttons);
        // Focus starts on Close, so a single D-pad confirm dismisses the dialog.
        PreviewOverlays.button(buttons, "Close", 1f, dialog::dismiss).requestFocus();
        PreviewOverlays.showDialog(dialog, panel, 440);
    }

    static String expiryLabel(String value) {
        String expiry = value == null ? "" : value.trim();
        // Null and blank values trim to an empty string, which fails every test below and ends in
        // the fallback text.
        if (expiry.equals("0")) return "No expiry date";
        if (expiry.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over. Such a value then also fails Long.parseLong and ends in the fallback
                // text.
                parser.setLenient(false);
                return DateFormat.getDateInstance(DateFormat.LONG).format(parser.parse(expiry));
            } catch (ParseException ignored) {}
        }
        try {
            long milliseconds = Long.parseLong(expiry);
            if (milliseconds > 0 && milliseconds < 32_503_680_000_000L) {
                // Values under 100_000_000_000 are read as seconds, so 1_700_000_000 becomes
                // 1_700_000_000_000 milliseconds. Larger values are taken as milliseconds already.
                // Zero, negatives and values at or above the upper bound skip formatting.
                if (milliseconds < 100_000_000_000L) milliseconds *= 1000L;
                return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(milliseconds));
            }
        } catch (NumberFormatException ignored) {}
        return "No expiry date supplied";
    }
}
