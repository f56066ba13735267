/*
 * Robolectric tests for VCConfig camera selection and for how VideoQuality picks a preview size
 * and frame-rate range from a camera's Parameters. Each test first registers a single rear camera
 * with ShadowCamera and then reads or overrides that camera's parameter strings.
 */
package com.mm.dss.videocapture.VCBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VCBaseTest {

    /**
     * Registers a rear-facing camera at index 0 and opens it, so the code under test sees exactly
     * one camera.
     */
    private static Camera.Parameters parametersOfARearCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return Camera.open(0).getParameters();
    }

    @Test
    public void setCameraIdTakesOnlyTheFacingOfAnExistingCamera() {
        // Called only for its side effect of registering the rear camera. The returned parameters
        // are not needed here.
        parametersOfARearCamera();
        VCConfig config = new VCConfig();
        config.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // No front camera exists, so the facing is rejected and the id reads -1.
        assertEquals(-1, config.getCameraId());
        config.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, config.getCameraId());
    }

    @Test
    public void closestResolutionIsTheExactSizeElseTheNearestNonSquareWidth() {
        Camera.Parameters parameters = parametersOfARearCamera();
        parameters.set("preview-size-values", "800x600,650x650,640x480,640x360,480x360");

        // 640x360 is in the list, so that exact size is expected back.
        VideoQuality exact = VideoQuality.determineClosestSupportedResolution(parameters, new VideoQuality(640, 360));
        assertEquals(640, exact.resX);
        assertEquals(360, exact.resY);

        // Against width 660, 650x650 is nearer (10) than 640 (20), but it is square and must be
        // skipped. Of the two 640-wide sizes, 640x480 is expected.
        VideoQuality nearest = VideoQuality.determineClosestSupportedResolution(parameters, new VideoQuality(660, 500));
        assertEquals(640, nearest.resX);
        assertEquals(480, nearest.resY);
        assertEquals(640f / 480f, nearest.getRate(), 0.0001f);
        assertEquals(15, nearest.getMaxFrameRate());
    }

    @Test
    public void maximumFramerateIsTheHighestRangeInFpsWithTheHigherLowerBoundBreakingATie() {
        Camera.Parameters parameters = parametersOfARearCamera();
        // Ranges are in fps times 1000. Two ranges tie at a 30 fps maximum, and the higher lower
        // bound of 15 wins, giving {15, 30}.
        parameters.set("preview-fps-range-values", "(7000,30000),(15000,30000),(10000,24000)");
        assertArrayEquals(new int[]{15, 30}, VideoQuality.determineMaximumSupportedFramerate(parameters));
    }
}
