package com.evvivo.architect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The camera service that draws the preview on its own SurfaceView; its surface callbacks are
 * called by hand, and its native calls do nothing here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evvivo.architect")
public class CameraPreviewServiceTest {

    @Test
    public void theCameraIsOpenOnlyWhileStartedAndWithASurface() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CameraPreviewService preview = new CameraPreviewService(activity);
        final SurfaceHolder holder = preview.mSurfaceView.getHolder();

        // a surface of a service never started
        preview.surfaceCreated(holder);
        assertNull(preview.mCamera);

        preview.start();
        final Camera camera = preview.mCamera;
        assertNotNull(camera);

        // the surface goes away while the activity is paused, and comes back
        preview.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera).isReleased());
        preview.surfaceCreated(holder);
        assertFalse(shadowOf(preview.mCamera).isReleased());
        assertSame(holder, shadowOf(preview.mCamera).getPreviewDisplay());

        preview.destroy();
        assertNull(preview.mCamera);
    }
}
