package com.mirino.accelerometerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerUIServiceTest {

    private ServiceController<AccelerometerUIService> controller;

    @Before
    public void createService() {
        controller = Robolectric.buildService(AccelerometerUIService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> windows() {
        ShadowWindowManagerImpl wm =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static View overlay() {
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private static void assertWindowAt(int x, int y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void overlayIsHiddenAndSitsCentredFifteenPixelsAboveTheBottom() {
        View overlay = overlay();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(40, overlay.getWidth());
        assertEquals(100, overlay.getHeight());
        // The default display is 320x470.
        assertWindowAt(140, 355);
    }

    @Test
    public void dragMovesTheWindowFromTheSixthMoveOnAndNoMoreThanTwentyPixelsPastAnEdge() {
        View chrome = overlay().findViewById(R.id.chrome);
        touch(chrome, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 0; i < 5; i++) {
            touch(chrome, MotionEvent.ACTION_MOVE, 130, 90);
        }
        assertWindowAt(140, 355);
        touch(chrome, MotionEvent.ACTION_MOVE, 130, 90);
        assertWindowAt(170, 345);
        touch(chrome, MotionEvent.ACTION_MOVE, 1000, 1000);
        assertWindowAt(300, 390);
        touch(chrome, MotionEvent.ACTION_MOVE, -1000, -1000);
        assertWindowAt(-20, -20);
    }

    @Test
    public void destroyingTheServiceRemovesTheOverlay() {
        overlay();
        controller.destroy();
        assertTrue(windows().isEmpty());
    }
}
