/*
 * Tests CameraPreview's layout of its surface, the order of its camera lifecycle, and what happens
 * when the camera cannot be opened. The tests reach directly into the package-private fields
 * mSupportedPreviewSizes, mSurfaceView, mHolder and mCamera. ShadowBusyCamera replaces the default
 * camera shadow only in the test annotated with it, and there Camera.open throws.
 */
package com.evvivo.tools.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void childrenKeepThePreviewSize() {
        final CameraPreview preview = new CameraPreview(activity);
        // A Camera instance is needed only to build the inner Size object, so it is released
        // straight away.
        final Camera camera = Camera.open();
        preview.mSupportedPreviewSizes = Arrays.asList(camera.new Size(800, 600));
        camera.release();
        preview.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        // The preview sits 50 pixels down in its parent, but the child's coordinates are relative
        // to the preview, so its top stays 0.
        preview.layout(0, 50, 1280, 770);
        // 800x600 scaled to fill 1280 wide keeps its 4:3 shape, at the view's own origin.
        assertEquals(0, preview.mSurfaceView.getTop());
        assertEquals(1280, preview.mSurfaceView.getWidth());
        // 600 scaled by 1280/800 gives 960, which is taller than the 720-pixel view.
        assertEquals(960, preview.mSurfaceView.getHeight());
    }

    @Test
    public void cameraWaitsForTheSurfaceAndStaysReleasedAfterStartThenStop() throws Exception {
        final CameraPreview preview = new CameraPreview(activity);
        preview.onResume();
        // After onResume the camera is open but has no preview display until a surface exists.
        assertNull(shadowOf(preview.mCamera).getPreviewDisplay());
        preview.surfaceCreated(preview.mHolder);
        assertSame(preview.mHolder, shadowOf(preview.mCamera).getPreviewDisplay());
        preview.onPause();

        // start and stop run on a separate thread; the main looper is then idled so anything they
        // posted runs before the checks.
        final Thread service = new Thread(new Runnable() {
            public void run() {
                preview.start();
                preview.stop();
            }
        });
        service.start();
        service.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preview.isStarted());
        // After onPause and a start followed by a stop, no camera may be left open.
        assertNull(preview.mCamera);
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraLeavesThePreviewEmpty() {
        final CameraPreview preview = new CameraPreview(activity);
        preview.onResume();
        // The exception thrown by open leaves mCamera null instead of escaping from onResume.
        assertNull(preview.mCamera);
    }
}
