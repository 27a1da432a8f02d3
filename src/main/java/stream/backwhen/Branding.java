/*
 * Loads the packaged logo asset into a bitmap cached through a soft reference and adds it to a
 * LinearLayout at a given height. login uses it to replace a specific text heading at the top of
 * the login page.
 */
package stream.backwhen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/** Packaged app logo for native views. */
final class Branding {
    /**
     * The garbage collector may clear this under memory pressure, and logo then decodes the asset
     * again.
     */
    private static SoftReference<Bitmap> image = new SoftReference<>(null);

    static ImageView logo(LinearLayout root, int heightDp) {
        try {
            Bitmap bitmap = image.get();
            if (bitmap == null) {
                try (InputStream asset = root.getContext().getAssets().open("ace-retro-logo.png")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height, so 1/16 of the pixels; a
                    // 2000x800 image becomes 500x200.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeStream(asset, null, options);
                }
                // An asset that can't be decoded gives null and no view is added.
                if (bitmap == null) return null;
                image = new SoftReference<>(bitmap);
            }
            ImageView view = new ImageView(root.getContext());
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription("Ace Retro TV");
            // Height in dp converted to pixels; 80dp at density 1.5 is 120px.
            int height = Math.round(heightDp * root.getResources().getDisplayMetrics().density);
            root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            return view;
        } catch (IOException missingBrandAsset) {
            return null;
        }
    }

    /** Replaces the login page's text heading with the logo. */
    static void login(LinearLayout loginPage) {
        // Acts only when the first child is a TextView whose text is exactly the app name.
        if (loginPage.getChildCount() == 0 || !(loginPage.getChildAt(0) instanceof TextView)) return;
        TextView heading = (TextView) loginPage.getChildAt(0);
        if (!"Ace Retro TV".contentEquals(heading.getText())) return;
        ImageView logo = logo(loginPage, 80);
        if (logo == null) return;
        // logo() appends the view at the end, so it is detached first and re-added at index 0.
        // Without the removal, the second addView would fail because the view already has a
        // parent.
        loginPage.removeView(logo);
        loginPage.removeView(heading);
        int height = Math.round(80 * loginPage.getResources().getDisplayMetrics().density);
        loginPage.addView(logo, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }
}
