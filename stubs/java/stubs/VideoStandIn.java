package stubs;

import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.ImageReader;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in (not app code): the TV's video decoder and display, as Robolectric shadows, so
 * the app's ExoPlayer plays the stubs' H.264 streams and renders frames. Registered for every run
 * in src/test/resources/robolectric.properties.
 * - Decoders: the codec list names an H.264 decoder (Robolectric's MediaCodecInfoBuilder), and
 *   Robolectric's ShadowMediaCodec runs it as a pass-through; both are registered when the list
 *   is first read, as Robolectric clears them after each test.
 * - Display: a SurfaceView's holder has a valid Surface the size of the view.
 */
public final class VideoStandIn {
    static final String DECODER = "tv.video.avc.decoder";

    @Implements(MediaCodecList.class)
    public static class Decoders extends ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            if (ShadowMediaCodecList.native_getCodecCount() == 0) {
                CodecProfileLevel[] levels = new CodecProfileLevel[3];
                int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
                for (int i = 0; i < 3; i++) { levels[i] = new CodecProfileLevel(); levels[i].profile = profiles[i]; levels[i].level = CodecProfileLevel.AVCLevel42; }
                addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsVendor(true).setIsHardwareAccelerated(true)
                        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                                .setProfileLevels(levels).setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                        .build());
                // This decoder copies each input buffer unchanged to its output, where a real
                // H.264 MediaCodec decoder turns compressed frames into pictures.
                ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
            }
            return ShadowMediaCodecList.native_getCodecCount();
        }
    }

    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            // The surface exists at once and is always 640x360, while getSurfaceFrame follows the
            // view; on a device the surface comes with the window and is sized by layout.
            private final Surface surface = ImageReader.newInstance(640, 360, PixelFormat.RGBA_8888, 2).getSurface();
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, realView.getWidth(), realView.getHeight()); }
        };

        @Implementation @Override
        protected SurfaceHolder getHolder() { return holder; }
    }
}
