package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Device stand-in (not app code): Robolectric's framework resources are a phone's, whose
 * config_defaultInTouchMode puts a view that is not yet in a window in touch mode; a TV's is
 * false, so a dialog's button takes focus right after show(), as ServicePicker, LoginKeyboard and
 * DeviceLink expect. All else is Robolectric's ShadowResources. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        // Here config_defaultInTouchMode always reads false, where Resources returns the loaded
        // value; every other id goes to the real method.
        return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Original.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Original {
        @Direct boolean getBoolean(int id);
    }
}
