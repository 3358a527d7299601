/*
 * Checks that a boot-completed broadcast starts a service that the package manager resolves to
 * AccelerometerUIService, and that creating that resolved service adds exactly one overlay window.
 */
package com.mirino.accelerometerui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerUIIntentReceiverTest {

    @Test
    public void bootStartsTheServiceThatTheManifestNamesAndItsOverlayOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before any
        // started service is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
        assertEquals(AccelerometerUIService.class.getName(), resolved.serviceInfo.name);

        // The class is built from the resolved name and the intent that was actually started, so
        // the window check follows what the manifest declares.
        Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class), started).create();
        assertEquals(1, AccelerometerUIServiceTest.windows().size());
    }
}
