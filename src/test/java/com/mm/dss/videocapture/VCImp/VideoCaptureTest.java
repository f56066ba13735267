/*
 * Exercises VideoCapture under Robolectric, with ShadowCamera supplying the fake cameras each test
 * registers by facing. Tests drive the capture through config, start, stop, restart, display
 * orientation and preview views, or fire a view's surface callbacks by hand. They then poll until
 * the capture's camera is open and previewing, or null and released, rather than asserting at
 * once. A listener attached in the instance initializer records frames, state codes and error
 * codes into lists that the assertions read.
 */
package com.mm.dss.videocapture.VCImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.VCConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoCapture capture = new VideoCapture();
    /**
     * Copy-on-write lists let listener callbacks append while the test thread reads them during
     * polling.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();

    {
        // Each test instance builds its own capture and attaches this recording listener before
        // any test body runs.
        capture.addListener(new IVCListener() {
            @Override
            public void onYUVFrame(byte[] picData) {
                frames.add(picData);
            }

            @Override
            public void onCaptureState(int code) {
                states.add(code);
            }

            @Override
            public void onCaptureError(int code) {
                errors.add(code);
            }
        });
    }

    /**
     * The position in the argument list becomes the camera index, and tests assert on these
     * indices through getLastOpenedCameraId.
     */
    private static void addCameras(int... facings) {
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a condition
     * that never holds fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits for a camera other than {@code old} to be open and previewing. */
    private Camera awaitOpen(final Camera old) throws Exception {
        // Excluding old lets a caller wait for a reopen rather than accept the camera already
        // open.
        waitFor(() -> capture.getCamera() != null && capture.getCamera() != old
                && shadowOf(capture.getCamera()).isPreviewing());
        return capture.getCamera();
    }

    private void awaitClosed(Camera camera) throws Exception {
        // Closed means the capture has dropped its reference and the given camera was released.
        waitFor(() -> capture.getCamera() == null && shadowOf(camera).isReleased());
    }

    /**
     * A SurfaceView whose holder hands out {@code surface[0]}: Robolectric's own holder has no
     * valid surface.
     */
    private SurfaceView viewWithSurface(final Surface[] surface) {
        // The one-element array lets a test install a real Surface after the view has already been
        // handed to the capture.
        final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface[0];
            }
        };
        return new SurfaceView(context) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        // The cast relies on the holder being Robolectric's FakeSurfaceHolder. Copying gives a
        // snapshot that later registrations do not change.
        return new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks());
    }

    /** Opens the rear camera through a SurfaceView's surfaceCreated. */
    private Camera openOnSurfaceView() throws Exception {
        addCameras(BACK);
        SurfaceView view = new SurfaceView(context);
        capture.setSurfaceView(view);
        // The first registered callback is taken as the one the capture added.
        callbacks(view).get(0).surfaceCreated(view.getHolder());
        return awaitOpen(null);
    }

    @Test
    public void offscreenPreviewAppliesConfigAndHandsFramesToListener() throws Exception {
        addCameras(BACK);
        VCConfig config = new VCConfig();
        config.setPreviewWidth(320);
        config.setPreviewHeight(240);
        config.setFrameRate(20);
        config.setCameraAngle(VCConfig.CAMERA_ANGLE_90);
        // This config asks for 320x240 at 20 fps with a 90-degree angle, and each value is checked
        // on the opened camera below.
        capture.config(config);
        capture.startPreview();
        Camera camera = awaitOpen(null);

        Camera.Parameters parameters = camera.getParameters();
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        assertEquals(20, parameters.getPreviewFrameRate());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // Opening with NV21 available reports the single state code 1.
        assertEquals(Arrays.asList(1), states);
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(3, buffers.size());
        for (byte[] buffer : buffers) {
            // Each of the three buffers holds 320*240 pixels at 12 bits per pixel: 76800*12/8 =
            // 115200 bytes.
            assertEquals(320 * 240 * 12 / 8, buffer.length);
        }

        byte[] first = {1, 2};
        byte[] second = {3, 4};
        shadowOf(camera).invokePreviewCallback(first);
        // The empty frame must be neither delivered to the listener nor re-added as a callback
        // buffer.
        shadowOf(camera).invokePreviewCallback(new byte[0]);
        shadowOf(camera).invokePreviewCallback(second);
        assertEquals(Arrays.asList(first, second), frames);
        // Indices 3 and 4 follow the three initial buffers, so each delivered frame array is
        // returned to the camera in order.
        assertSame(first, shadowOf(camera).getAddedCallbackBuffers().get(3));
        assertSame(second, shadowOf(camera).getAddedCallbackBuffers().get(4));
    }

    @Test
    public void withNoConfiguredWidthTheBuffersFitTheCamerasOwnPreviewSize() throws Exception {
        addCameras(BACK);
        Camera probe = Camera.open(0);
        // The capture is expected to see this preview size on the camera it opens.
        probe.getParameters().setPreviewSize(352, 288);
        probe.release();
        // A zero width means no configured size, so buffer sizing must come from the camera,
        // giving 352*288*12/8 = 152064 bytes.
        capture.getConfig().setPreviewWidth(0);
        capture.startPreview();
        Camera camera = awaitOpen(null);
        for (byte[] buffer : shadowOf(camera).getAddedCallbackBuffers()) {
            assertEquals(352 * 288 * 12 / 8, buffer.length);
        }
    }

    @Test
    public void withoutNv21TheYv12FormatIsChosenAndReported() throws Exception {
        addCameras(BACK);
        Camera probe = Camera.open(0);
        // Advertising only yuv420p removes NV21 from the supported formats.
        probe.getParameters().set("preview-format-values", "yuv420p");
        probe.release();
        capture.startPreview();
        Camera camera = awaitOpen(null);
        assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());
        // The fallback adds state 0 before the usual 1.
        assertEquals(Arrays.asList(0, 1), states);
    }

    @Test
    public void configuredIdOpensTheFirstCameraOfThatFacing() throws Exception {
        // Indices are 0 back, 1 front and 2 front, so the first front camera is index 1.
        addCameras(BACK, FRONT, FRONT);
        capture.getConfig().setCameraId(FRONT);
        capture.startPreview();
        awaitOpen(null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void withNoConfiguredIdTheRearCameraIsPreferredThenTheFrontOne() throws Exception {
        // The front camera is index 0 and the rear one index 1, so opening index 1 shows the rear
        // camera was preferred even though it is listed later.
        addCameras(FRONT, BACK);
        capture.startPreview();
        Camera rear = awaitOpen(null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The chosen facing is written back into the config.
        assertEquals(BACK, capture.getConfig().getCameraId());

        // With only a front camera left, a fresh config and a restart must fall back to front
        // index 0.
        ShadowCamera.clearCameraInfo();
        addCameras(FRONT);
        capture.config(new VCConfig());
        capture.restartPreview();
        awaitOpen(rear);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(FRONT, capture.getConfig().getCameraId());
    }

    @Test
    public void withNoCameraTheListenerHearsAnError() throws Exception {
        capture.startPreview();
        waitFor(() -> !errors.isEmpty());
        // With no camera registered, the error code is -1 and no camera is kept.
        assertEquals(-1, (int) errors.get(0));
        assertNull(capture.getCamera());
    }

    @Test
    public void surfaceViewPreviewFollowsTheSurface() throws Exception {
        addCameras(BACK);
        SurfaceView view = new SurfaceView(context);
        // A null view, then the same view with the flag false, then again with the default: the
        // holder must end up with exactly one callback.
        capture.setSurfaceView(null);
        capture.setSurfaceView(view, false);
        capture.setSurfaceView(view);
        List<SurfaceHolder.Callback> callbacks = callbacks(view);
        assertEquals(1, callbacks.size());

        capture.startPreview();
        // Without surfaceCreated the camera stays unopened even after startPreview.
        Thread.sleep(100);
        assertNull("the camera waits for the surface", capture.getCamera());

        callbacks.get(0).surfaceCreated(view.getHolder());
        Camera camera = awaitOpen(null);
        // The camera previews into the view's own holder.
        assertSame(view.getHolder(), shadowOf(camera).getPreviewDisplay());

        callbacks.get(0).surfaceDestroyed(view.getHolder());
        // Destroying the surface closes and releases the camera.
        awaitClosed(camera);
    }

    @Test
    public void textureViewPreviewFollowsTheSurfaceTexture() throws Exception {
        addCameras(BACK);
        TextureView view = new TextureView(context);
        capture.setPreviewView(null, true);
        capture.setPreviewView(view, true);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        // Setting the same view again must keep the listener it already has.
        capture.setPreviewView(view, true);
        assertSame(listener, view.getSurfaceTextureListener());

        listener.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Camera camera = awaitOpen(null);
        // A TextureView preview sets no SurfaceHolder display on the camera.
        assertNull(shadowOf(camera).getPreviewDisplay());

        listener.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        awaitClosed(camera);
    }

    @Test
    public void stopPreviewClosesAndDetachesAndRestartReopensOffscreen() throws Exception {
        // The camera starts out previewing on a SurfaceView.
        Camera camera = openOnSurfaceView();

        capture.stopPreview();
        awaitClosed(camera);
        capture.restartPreview();
        Camera reopened = awaitOpen(camera);
        // After stop, the restart reopens a new camera with no preview display, so it runs
        // offscreen.
        assertNull(shadowOf(reopened).getPreviewDisplay());
    }

    @Test
    public void displayOrientationIsAppliedOnlyToAnOpenCamera() throws Exception {
        addCameras(BACK);
        capture.setDisplayOrientation(180);
        // With no camera open, the angle in the config stays at its default of 0.
        assertEquals(0, capture.getConfig().getCameraAngle());

        capture.startPreview();
        Camera camera = awaitOpen(null);
        capture.setDisplayOrientation(270);
        assertEquals(270, capture.getConfig().getCameraAngle());
        // Once a camera is open, the angle reaches both the config and the camera.
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void playLocalVideoMovesThePreviewOntoTheViewOnceItsSurfaceExistsAndBack() throws Exception {
        addCameras(BACK);
        capture.startPreview();
        Camera offscreen = awaitOpen(null);
        // A null view must leave the offscreen camera untouched.
        capture.playLocalVideo(null);

        Surface[] surface = {null};
        SurfaceView view = viewWithSurface(surface);
        capture.playLocalVideo(view);
        Thread.sleep(100);
        // While the holder's surface is still null, the offscreen camera stays in use.
        assertSame(offscreen, capture.getCamera());

        surface[0] = new Surface(new SurfaceTexture(0));
        callbacks(view).get(0).surfaceCreated(view.getHolder());
        // A valid surface plus surfaceCreated reopens the camera on the view.
        Camera onView = awaitOpen(offscreen);
        assertSame(view.getHolder(), shadowOf(onView).getPreviewDisplay());

        // Destroying the surface returns to an offscreen preview on yet another camera, and the
        // on-view camera ends up released.
        callbacks(view).get(0).surfaceDestroyed(view.getHolder());
        Camera back = awaitOpen(onView);
        assertNull(shadowOf(back).getPreviewDisplay());
        waitFor(() -> shadowOf(onView).isReleased());
    }

    @Test
    public void onlyAMediaServerDeathIsBroadcast() throws Exception {
        Camera camera = openOnSurfaceView();
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(VideoCapture.VIDEO_CAPTURE_CAMERA_ERROR));
        // Reflection reads the error callback the capture installed on the camera, so the test can
        // invoke it directly.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(camera, "mErrorCallback");

        callback.onError(Camera.CAMERA_ERROR_UNKNOWN, camera);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // checking what arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        // Only the server-died error produces a broadcast on VIDEO_CAPTURE_CAMERA_ERROR.
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
