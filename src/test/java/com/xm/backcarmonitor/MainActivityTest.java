/*
 * Starts the app once and checks that the device, common and player channels each answer. It then
 * checks that preparePlay at 64x32 puts a frame of width 64 into the renderer behind the platform
 * view created with hashCode 7.
 */
package com.xm.backcarmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.xm.yuv420p.xm_yuv_player.utils.YUVRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Dart dart = new Dart();

    @After
    public void tearDown() {
        dart.stop();
    }

    @Test
    public void launchedAppAnswersEachChannelAndDrawsFrames() throws Exception {
        dart.start();
        // The renderer is read from the created view's private mRenderer field by reflection, so
        // frames can be inspected directly.
        YUVRenderer renderer = ReflectionHelpers.getField(dart.view("androidView", Dart.json("{\"hashCode\":7}")).getView(), "mRenderer");

        assertEquals(true, dart.value(Dart.DEVICE, "startConnectDevice", null));
        assertEquals(true, dart.value(Dart.COMMON, "clearScreen", null));
        assertEquals("reply", dart.call(Dart.PLAYER, "setYuvMode", Dart.json("{\"hashCode\":7,\"mode\":1}")).kind);
        dart.call(Dart.DEVICE, "preparePlay", Dart.json("{\"width\":64,\"height\":32}"));
        // Frames arrive asynchronously after preparePlay, hence the wait before checking.
        dart.waitMs(200);
        assertNotNull(renderer.getFrame());
        assertEquals(64, renderer.getFrame().width);
    }
}
