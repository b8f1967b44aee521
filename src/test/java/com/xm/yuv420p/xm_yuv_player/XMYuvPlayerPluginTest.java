/*
 * Covers the YUV player plugin in several parts. TextureView platform views are registered under
 * the hashCode passed at creation, and each runs a GL thread only while its surface lives. Camera
 * frames fan out to every view until the app is in the background, and player-channel calls are
 * routed by hashCode. The shader resources and viewport arithmetic of YUVRenderer are checked too.
 * Each test starts the harness and inspects views and renderers through private fields.
 */
package com.xm.yuv420p.xm_yuv_player;

import static com.xm.backcarmonitor.Dart.DEVICE;
import static com.xm.backcarmonitor.Dart.PLAYER;
import static com.xm.backcarmonitor.Dart.json;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.xm.backcarmonitor.Dart;
import com.xm.backcarmonitor.linkdevice.ShadowXMLinkDevice;
import com.xm.yuv420p.xm_yuv_player.utils.YUVRenderer;

import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class XMYuvPlayerPluginTest {
    private final Dart dart = new Dart();

    @Before public void setUp() { dart.start(); }
    @After public void tearDown() { dart.stop(); }

    private PlatformView view(int hashCode) throws Exception {
        // The hashCode in the creation argument is the key used by getPlayerView and by
        // player-channel calls.
        return dart.view("androidView", json("{\"hashCode\":" + hashCode + "}"));
    }

    private static YUVRenderer renderer(PlatformView v) {
        return ReflectionHelpers.getField(v.getView(), "mRenderer");
    }

    @Test
    public void viewIsRegisteredAndRunsGlWhileItsSurfaceLives() throws Exception {
        PlatformView v = view(7);
        TextureView tv = (TextureView) v.getView();
        assertSame(tv, XMYuvPlayerPlugin.getPlayerView(7));
        // The GL thread exists only between surface-available and surface-destroyed; dispose then
        // drops the view from the registry.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 64, 32);
        assertNotNull(ReflectionHelpers.getField(tv, "mGLThread"));
        tv.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertNull(ReflectionHelpers.getField(tv, "mGLThread"));
        v.dispose();
        assertNull(XMYuvPlayerPlugin.getPlayerView(7));
    }

    @Test
    public void cameraFramesReachEveryViewUntilAppInBackground() throws Exception {
        YUVRenderer a = renderer(view(7)), b = renderer(view(8));
        dart.call(DEVICE, "startConnectDevice", null);
        dart.call(DEVICE, "preparePlay", json("{\"width\":64,\"height\":32}"));
        dart.waitMs(200);
        dart.call(DEVICE, "stopYUVPlay", null);
        // The last frame the device shadow produced must be in both renderers, so one camera feed
        // reaches every view.
        byte[] last = ReflectionHelpers.getField(ShadowXMLinkDevice.current(), "frame");
        assertArrayEquals(last, a.getFrame().buffer.array());
        assertArrayEquals(last, b.getFrame().buffer.array());
        ByteBuffer[] p = YUVRenderer.splitPlanes(a.getFrame());
        // A 64x32 YUV 4:2:0 frame splits into a Y plane of 64*32 = 2048 bytes and U and V planes
        // of 32*16 = 512 bytes each.
        assertArrayEquals(new int[]{2048, 512, 512}, new int[]{p[0].remaining(), p[1].remaining(), p[2].remaining()});

        dart.call(DEVICE, "isAppInBackground", true);
        // While the app is in the background, new playback leaves the renderer holding the earlier
        // frame.
        dart.call(DEVICE, "preparePlay", json("{\"width\":64,\"height\":32}"));
        dart.waitMs(200);
        assertArrayEquals(last, a.getFrame().buffer.array());
    }

    @Test
    public void playerCallsReachTheViewOfTheirHashCode() throws Exception {
        YUVRenderer r = renderer(view(7));
        // A 4x2 frame holds 12 bytes: Y is 8, and U and V are 2 each. The checks below read the
        // first U byte as 9 and the second V byte as 12.
        assertEquals("reply", dart.call(PLAYER, "putYuvFrame",
                json("{\"hashCode\":7,\"width\":4,\"height\":2,\"yuvData\":\"b64:AQIDBAUGBwgJCgsM\"}")).kind);
        ByteBuffer[] p = YUVRenderer.splitPlanes(r.getFrame());
        assertEquals(8, p[0].remaining());
        assertEquals(9, p[1].get(0));
        assertEquals(12, p[2].get(1));
        assertEquals("reply", dart.call(PLAYER, "setYuvMode", json("{\"hashCode\":7,\"mode\":1}")).kind);
        // Scaling mode 1 is stored on the renderer of view 7.
        assertEquals(1, r.getScalingMode());
        assertEquals("reply", dart.call(PLAYER, "destroyView", json("{\"hashCode\":7}")).kind);
        // After destroyView, calls for hash 7 are still answered. Neither they nor displayYUV's
        // 2x2 frame reach the old renderer, which keeps width 4.
        assertEquals("reply", dart.call(PLAYER, "setYuvMode", json("{\"hashCode\":7,\"mode\":0}")).kind);
        assertEquals("reply", dart.call(PLAYER, "putYuvFrame",
                json("{\"hashCode\":7,\"width\":4,\"height\":2,\"yuvData\":\"b64:AQIDBAUGBwgJCgsM\"}")).kind);
        XMYuvPlayerPlugin.displayYUV(2, 2, new byte[6]);
        assertEquals(4, r.getFrame().width);
        // The player channel has no handler for play.
        assertEquals("notImplemented", dart.call(PLAYER, "play", json("{\"hashCode\":7}")).kind);
    }

    @Test
    public void viewsOfAnEngineMovedToANewActivityUseIt() throws Exception {
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        // Views created after the engine moves to another activity take that activity as their
        // context.
        dart.activity.getFlutterEngine().attachToActivity(next);
        assertSame(next, view(9).getView().getContext());
    }

    @Test
    public void shadersLoadAndModesPlaceThePicture() {
        // Shader sources are read as text from raw resources.
        assertTrue(YUVRenderer.readRawText(RuntimeEnvironment.getApplication(), R.raw.vertex_shader).contains("aTexCoord"));
        assertTrue(YUVRenderer.readRawText(RuntimeEnvironment.getApplication(), R.raw.fragment_shader).contains("vTexture"));
        // Mode 1 fills the whole 100x50 view. Mode 0 keeps the 64x64 frame square at 50x50 and
        // centres it: the offset is (100 - 50) / 2 = 25 across, or 25 down in a 50x100 view.
        assertArrayEquals(new int[]{0, 0, 100, 50}, YUVRenderer.viewport(1, 100, 50, 64, 64));
        assertArrayEquals(new int[]{25, 0, 50, 50}, YUVRenderer.viewport(0, 100, 50, 64, 64));
        assertArrayEquals(new int[]{0, 25, 50, 50}, YUVRenderer.viewport(0, 50, 100, 64, 64));
    }
}
