/*
 * Exercises the overlay that AccelerometerUIService adds, through its window, its views and text
 * commands sent to a local socket. Before each test the socket file is removed and a fresh service
 * is created. Each command goes over its own connection, and its effect arrives on the main
 * looper. So tests send a command, then poll the looper until the expected visibility or phone
 * bitmap size appears.
 */
package com.mirino.accelerometerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerUIServiceTest {

    private ServiceController<AccelerometerUIService> controller;

    /**
     * The file that the service's local server socket is bound to, under that name in
     * java.io.tmpdir.
     */
    private static final Path SOCKET = Path.of(System.getProperty("java.io.tmpdir"), "bst.sock.accelerometer");

    @Before
    public void createService() throws IOException {
        // Commands go to this test's service, not to one that an earlier test left bound.
        Files.deleteIfExists(SOCKET);
        controller = Robolectric.buildService(AccelerometerUIService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the views added through the application's window manager; the boot test also uses this
     * to count overlays.
     */
    static List<View> windows() {
        ShadowWindowManagerImpl wm =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Fails unless exactly one window exists, so a duplicate or missing overlay shows up in every
     * check built on this.
     */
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

    /** One connection per command, as another program sends it; waits for the service to bind. */
    private static void send(String command) throws Exception {
        // Makes up to 501 attempts 10 ms apart, about five seconds, while the service binds, then
        // rethrows the last connection error.
        for (int tries = 0; ; tries++) {
            try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(SOCKET))) {
                channel.write(ByteBuffer.wrap(command.getBytes(StandardCharsets.UTF_8)));
                return;
            } catch (IOException e) {
                if (tries == 500) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    private static void idleUntil(BooleanSupplier state) throws InterruptedException {
        // Each round sleeps, then runs what the main looper has queued; after 500 rounds the final
        // assert fails the test instead of letting it hang.
        for (int i = 0; i < 500 && !state.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(state.getAsBoolean());
    }

    private static boolean visible() {
        return overlay().getVisibility() == View.VISIBLE;
    }

    private static String phoneSize() {
        ImageView phone = overlay().findViewById(R.id.imageview_phone);
        Bitmap bitmap = ((BitmapDrawable) phone.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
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
        // Five moves with the same offset still leave the window where it started.
        assertWindowAt(140, 355);
        touch(chrome, MotionEvent.ACTION_MOVE, 130, 90);
        // The sixth move applies its offset from the down point, 30 right and 10 up: 140 + 30 =
        // 170 and 355 - 10 = 345.
        assertWindowAt(170, 345);
        touch(chrome, MotionEvent.ACTION_MOVE, 1000, 1000);
        // Clamped to 20 pixels past the far edges: 320 - 40 + 20 = 300 and 470 - 100 + 20 = 390.
        assertWindowAt(300, 390);
        touch(chrome, MotionEvent.ACTION_MOVE, -1000, -1000);
        assertWindowAt(-20, -20);
    }

    @Test
    public void destroyingTheServiceRemovesTheOverlayAndClosesItsSocket() throws Exception {
        send("show");
        // The command's change is queued, and runs only after the service is gone.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        controller.destroy();
        assertTrue(windows().isEmpty());
        // Once the service is destroyed, nothing listens on the socket file, so a new connection
        // is refused.
        assertThrows(IOException.class, () -> SocketChannel.open(UnixDomainSocketAddress.of(SOCKET)));
    }

    @Test
    public void showAndHideCommandsAndTheCrossSetWhetherTheOverlayShows() throws Exception {
        send("show");
        idleUntil(() -> visible());
        send("hide");
        idleUntil(() -> !visible());
        send("show");
        idleUntil(() -> visible());
        // The cross hides the overlay at once, with no looper idling needed.
        overlay().findViewById(R.id.image_view_cross).performClick();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void rotTurnsThePhoneFromItsUprightImageAndAnUnparsedNumberLeavesItUpright() throws Exception {
        // Before any command, the phone bitmap is upright at 24 wide by 48 high.
        assertEquals("24x48", phoneSize());
        send("show");
        idleUntil(() -> visible());
        send("rot:9.8:0");
        idleUntil(() -> phoneSize().equals("48x24"));
        // A first field that is not a number brings the bitmap back to 24x48.
        send("rot:tilt:0");
        idleUntil(() -> phoneSize().equals("24x48"));
    }

    @Test
    public void otherTextOtherPartCountsLongCommandsAndRotWhileHiddenChangeNothing() throws Exception {
        send("show");
        idleUntil(() -> visible());
        // Commands are sent in order, so once the rotation below appears, "hide\n" has already
        // been handled and has left the overlay showing.
        send("hide\n");
        send("rot:9.8:0");
        idleUntil(() -> phoneSize().equals("48x24"));
        assertTrue(visible());

        // Neither three numbers nor a 128-byte command ("rot:0:0" plus 121 spaces) turns the
        // phone, as its size after the hide shows.
        send("rot:0:0:0");
        send("rot:0:0" + " ".repeat(121));
        send("hide");
        idleUntil(() -> !visible());
        assertEquals("48x24", phoneSize());

        // Sent while the overlay is hidden, this rotation is dropped: after showing again, the
        // phone is still 48x24.
        send("rot:0:0");
        send("show");
        idleUntil(() -> visible());
        assertEquals("48x24", phoneSize());
    }
}
