/*
 * Builds the full-screen card shown while channels load or after loading fails, and keeps the last
 * chosen service name in private preferences so the card can show it as its heading on later
 * launches. serviceName saves the name and, on the UI thread, updates the heading that show
 * created, which it finds through a shared view ID.
 */
package stream.backwhen;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class StartupScreen {
  /**
   * Generated once when the class loads, so serviceName can find the heading that show built; this
   * ID is the only link between the two methods.
   */
  private static final int SERVICE_TITLE = View.generateViewId();

  static void serviceName(ProviderActivity a, String text) {
    String name = text.trim();
    // Blank names and the picker's own prompt label are not saved, so the last real choice is
    // kept.
    if (name.isEmpty() || "Select service".equals(name)) return;
    a.getSharedPreferences("startup_service", Context.MODE_PRIVATE).edit().putString("name", name).apply();
    a.runOnUiThread(()->{
      // Nothing is updated once the activity is finishing, or when the startup card is no longer
      // on screen and findViewById returns null.
      if (a.isFinishing() || a.isDestroyed()) return;
      TextView selected = a.findViewById(SERVICE_TITLE);
      if (selected!=null) { selected.setText(name); selected.setVisibility(View.VISIBLE); }
    });
  }

  static void show(ProviderActivity a, boolean failure) {
    FrameLayout root = new FrameLayout(a); root.setBackgroundColor(0xff0b1120);
    LinearLayout card = PreviewOverlays.modernPanel(a);
    root.addView(card, new FrameLayout.LayoutParams(dp(a,460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    String selectedService = a.getSharedPreferences("startup_service", Context.MODE_PRIVATE).getString("name", "");
    TextView title = PreviewOverlays.heading(a, selectedService, 28, 0xffffd21f);
    // With no saved name the default is "", and the heading is hidden so that no empty title line
    // appears.
    title.setId(SERVICE_TITLE); title.setGravity(Gravity.CENTER); title.setVisibility(selectedService.isEmpty() ? View.GONE : View.VISIBLE);
    card.addView(title);
    TextView detail = PreviewOverlays.heading(a, failure ? "Couldn’t load channels. Your sign-in is saved." : "Loading channels…", 18, 0xffffffff);
    detail.setGravity(Gravity.CENTER); card.addView(detail);
    if (failure) {
      LinearLayout actions = new LinearLayout(a); card.addView(actions);
      // In failure mode "Try again" takes focus, so a remote's centre key retries straight away.
      PreviewOverlays.button(actions, "Try again", 1, a::serviceRestore).requestFocus();
      PreviewOverlays.button(actions, "Sign in manually", 1, ()->a.serviceManualLogin());
    } else {
      ProgressBar spinner = new ProgressBar(a);
      LinearLayout.LayoutParams progress = new LinearLayout.LayoutParams(dp(a,28), dp(a,28)); progress.gravity = Gravity.CENTER;
      card.addView(spinner, progress);
    }
    // Each call replaces the activity's whole content view with this card.
    a.setContentView(root);
  }

  /**
   * At density 1.5 the 460 dp card width becomes 690 px.
   */
  private static int dp(ProviderActivity a, int dp) { return Math.round(dp*a.getResources().getDisplayMetrics().density); }
}
