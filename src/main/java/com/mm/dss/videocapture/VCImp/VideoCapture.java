/*
 * Runs an android.hardware.Camera preview into a TextureView, a SurfaceView or an offscreen
 * SurfaceTexture, and passes each preview frame to an IVCListener. View callbacks set
 * mSurfaceReady and ask for an open or a close. start() either opens at once or sets
 * mIsCreatePreview so that a surface-created callback opens the camera later. The actual open and
 * close work runs on one HandlerThread as message 0 (open) and message 1 (close), so camera
 * creation, setup and release happen in the order they were asked for, on one thread. initCamera
 * sets the parameters, queues frame buffers, installs the frame and error callbacks, binds the
 * preview target and starts the preview.
 */
package com.mm.dss.videocapture.VCImp;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.IVideoCapture;
import com.mm.dss.videocapture.VCBase.VCConfig;
import com.mm.dss.videocapture.VCBase.VCErrorCode;
import com.mm.dss.videocapture.VCBase.VCStateCode;

import java.io.IOException;
import java.util.List;

public class VideoCapture implements IVideoCapture {
    private static final String TAG = VideoCapture.class.getSimpleName();
    /**
     * Intent action sent through LocalBroadcastManager when the camera reports that the media
     * server died.
     */
    public static final String VIDEO_CAPTURE_CAMERA_ERROR = "VIDEO_CAPTURE_CAMERA_ERROR";
    /**
     * Assigned and set back to null by the capture handler. When the open message finds it
     * non-null, it returns without opening a second camera.
     */
    private Camera mCamera = null;
    private VCConfig mConfig = new VCConfig();
    private IVCListener mVCListener = null;
    private Handler mCapturehandler;
    /**
     * Starts out wrapping null, so getSurface() returns null, and start() and initCamera take the
     * offscreen SurfaceTexture path until a SurfaceView is set.
     */
    private SurfaceViewHelp mSurfaceViewHelp = new SurfaceViewHelp(null);
    private TextureView mTextureView;
    private boolean mSurfaceReady = false;
    /**
     * Added to each capture thread's name and then incremented, so a handler built again after a
     * crash gets a new name, e.g. Video_Capture_0 and then Video_Capture_1.
     */
    private int mCaptureThreadIndex;
    /**
     * Read by the surface-created callbacks to decide whether to open the camera. start() sets it
     * to true when the surface is not ready, so the open happens when the surface appears.
     */
    private boolean mIsCreatePreview = true;


    public VideoCapture() {

    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        setInnerSurfaceView(surfaceView);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView, boolean isCreatePreview) {
        // False means a surface appearing on this view will not open the camera by itself;
        // startPreview must then be called once the surface exists.
        mIsCreatePreview = isCreatePreview;
        setSurfaceView(surfaceView);
    }

    @Override
    public void setPreviewView(TextureView textureView, boolean isCreatePreview) {
        mIsCreatePreview = isCreatePreview;
        if (null == textureView) {
            Log.w(TAG, "setPreviewView TextureView == null");
            return;
        }

        // Setting the same TextureView again returns early, so its listener is not replaced and
        // the camera is not opened a second time.
        if (mTextureView != null && mTextureView == textureView) {
            Log.i(TAG, "same TextureView,do nothing");
            return;
        }
        mTextureView = textureView;
        // setSurfaceTextureListener replaces any listener already on this view, so only these
        // callbacks drive the camera for it.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurfaceReady = true;

                if (mIsCreatePreview) {
                    openCamera();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.i(TAG, "onSurfaceTextureSizeChanged width = " + width + " height = " + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.i(TAG, "Surface destroyed !");
                mSurfaceReady = false;
                closeCamera();
                // Returning false tells TextureView not to release the SurfaceTexture itself. The
                // close runs later on the capture thread.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    @Override
    public void config(VCConfig conf) {
        // Replaces the whole config object. initCamera and the open message read it, so new values
        // take effect at the next open.
        mConfig = conf;

    }

    @Override
    public VCConfig getConfig() {
        // Returns the live object, not a copy. The open message writes the chosen facing into it
        // with setCameraId.
        return mConfig;
    }

    @Override
    public void startPreview() {
        start();
    }

    private void start() {
        // A TextureView takes precedence over a SurfaceView when both are set.
        if (mTextureView != null) {
            if (!mSurfaceReady) {
                // Checks the view's current state, because a listener attached after the texture
                // already became available never gets onSurfaceTextureAvailable.
                mSurfaceReady = mTextureView.isAvailable();
            }
            Log.e(TAG, "mTextureView.isAvailable = " + mSurfaceReady);
            if (!mSurfaceReady) {
                mIsCreatePreview = true;
            } else {
                // Close is queued before open on the same handler, so it runs first. The open then
                // finds mCamera null and reopens with the current config; without the close, the
                // open message would return early.
                if (mCamera != null) {
                    closeCamera();
                }
                openCamera();
            }
        } else {
            // No view at all: the camera opens at once and previews into an offscreen
            // SurfaceTexture.
            if (mSurfaceViewHelp.getSurface() == null) {
                if (mCamera != null) {
                    closeCamera();
                }
                openCamera();
            } else {
                if (!mSurfaceReady) {
                    mSurfaceReady = mSurfaceViewHelp.isSurfaceCreate();
                }
                Log.e(TAG, "mSurfaceViewHelp.isSurfaceCreate = " + mSurfaceReady);
                if (!mSurfaceReady) {
                    mIsCreatePreview = true;
                } else {
                    if (mCamera != null) {
                        closeCamera();
                    }
                    openCamera();
                }
            }
        }
    }


    @Override
    public void stopPreview() {
        // The close is only queued here. The views are dropped right away, so a later start() with
        // no view uses the offscreen path.
        closeCamera();
        mTextureView = null;
        mSurfaceViewHelp.removeSurfaceView();
    }

    @Override
    public void restartPreview() {
        start();
    }

    @Override
    public void addListener(IVCListener listener) {
        mVCListener = listener;
    }

    @Override
    public void setDisplayOrientation(int ori) {
        // With no camera open, the angle is not stored in mConfig either, so a call made before
        // opening does not change the orientation initCamera applies.
        if (mCamera != null) {
            mConfig.setCameraAngle(ori);
            try {
                mCamera.setDisplayOrientation(ori);
            } catch (Exception e) {
                Log.w(TAG, "setDisplayOrientation Exception e = " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that two callers do not both replace mSurfaceViewHelp and register two
     * holder callbacks.
     */
    private synchronized void setInnerSurfaceView(SurfaceView surfaceView) {

        if (null == surfaceView) {
            Log.w(TAG, "setSurfaceView surfaceView == null");
            return;
        }

        // The same SurfaceView returns early, so a second SurfaceHolder callback is not added for
        // it.
        if (mSurfaceViewHelp != null && mSurfaceViewHelp.getSurface() != null && mSurfaceViewHelp.getSurface() == surfaceView) {
            Log.i(TAG, "same surfaceview,do nothing");
            return;
        }
        mSurfaceViewHelp = new SurfaceViewHelp(surfaceView);
        mSurfaceViewHelp.getSurface().getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "Surface destroyed !");
                // Cleared before the close is queued, so a start() before the next surfaceCreated
                // waits instead of reopening.
                mSurfaceReady = false;
                closeCamera();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "Surface surfaceCreated !");
                mSurfaceReady = true;
                if (mIsCreatePreview) {
                    openCamera();
                }


            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged width = " + width + " height = " + height);
            }
        });
    }

    /**
     * Runs on the capture thread right after the open message assigns mCamera. Any exception
     * reports VC_ERROR_CODE_UNKNOW and queues a close.
     */
    private void initCamera() {
        Log.i(TAG, "setCameraParameters()");

        try {
            {
                // config preview
                Camera.Parameters parameters = mCamera.getParameters();
                int previewFormat = ImageFormat.NV21;
                List<Integer> supportedFormats = parameters.getSupportedPreviewFormats();

                // NV21 is preferred. If neither NV21 nor YV12 is supported, previewFormat keeps
                // its NV21 value, and only the YV12 choice is announced to the listener.
                if (supportedFormats.contains(ImageFormat.NV21)) {
                    previewFormat = ImageFormat.NV21;


                } else if (supportedFormats.contains(ImageFormat.YV12)) {
                    previewFormat = ImageFormat.YV12;
                    if (mVCListener != null) {
                        mVCListener.onCaptureState(VCStateCode.VC_STATE_CODE_IMGFORMAT_CHANGE_YV12);
                    }


                }
                parameters.setPreviewFormat(previewFormat);

                // A width of 0 or less leaves the camera's default preview size. The height is not
                // checked on its own.
                if (mConfig.getPreviewWidth() > 0) {
                    Log.i(TAG, "initCamera size w:" + mConfig.getPreviewWidth() + "h:" + mConfig.getPreviewHeight());
                    parameters.setPreviewSize(mConfig.getPreviewWidth(), mConfig.getPreviewHeight());
                }

                Log.i(TAG, "initCamera getFrameRate:" + mConfig.getFrameRate());
                parameters.setPreviewFrameRate(mConfig.getFrameRate());

                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous video focus is set only when the device lists it; otherwise the
                // camera's default focus mode stays.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                mCamera.setParameters(parameters);
                mCamera.setDisplayOrientation(mConfig.getCameraAngle());
                mCamera.cancelAutoFocus();
                try {
                    mCamera.autoFocus(null);
                } catch (Exception e) {
                    Log.w(TAG, "camera autoFocus fail " + e.toString());
                    e.printStackTrace();

                }

                // This is the frame buffer size in bytes, from the preview size the camera uses.
                // For example, 1280x720 at 12 bits per pixel gives 1280*720*12/8 = 1382400.
                Camera.Size previewSize = parameters.getPreviewSize();
                int size = previewSize.width * previewSize.height;
                // The format is read back from the camera after setParameters, so the size matches
                // the format actually in use; -1 for an unknown format falls back to 12 bits per
                // pixel.
                int bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
                if (bitsPerPixel == -1) {
                    bitsPerPixel = 12;
                }
                size = size * bitsPerPixel / 8;

                Log.i(TAG, "bitsPerPixel = " + bitsPerPixel + " size = " + size);


                // Frames are delivered only into queued buffers, and three let the camera fill one
                // while others are still being handled. Each buffer's size must be at least the
                // frame size worked out above.
                mCamera.addCallbackBuffer(new byte[size]);
                mCamera.addCallbackBuffer(new byte[size]);
                mCamera.addCallbackBuffer(new byte[size]);

                mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    public void onPreviewFrame(final byte[] data, Camera camera) {
                        // mCamera is null once the close message has run, so frames still arriving
                        // then are dropped.
                        if (null == mCamera || null == camera) {
                            Log.w(TAG, "mCamera == NULL");
                            return;
                        }
                        if (null == data || data.length == 0) {
                            Log.w(TAG, "previewCallback data error");
                            return;
                        }
                        // A listener exception is caught here so the buffer below is still handed
                        // back. Without that, the pool would shrink and frames would stop once all
                        // three were held.
                        try {
                            if (null != mVCListener) {
                                mVCListener.onYUVFrame(data);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "mVCListener.onYUVFrame Exception");
                            e.printStackTrace();
                        }

                        try {
                            // hand the buffer back to the camera for reuse
                            camera.addCallbackBuffer(data);
                        } catch (Exception e) {
                            Log.e(TAG, "addCallbackBuffer Exception");
                            e.printStackTrace();

                        }
                    }
                });

                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            Log.e(TAG, "Media server died !");
                            // The broadcast needs a Context and takes it from the SurfaceView,
                            // else the TextureView. With neither, the event is only logged.
                            View preview = mSurfaceViewHelp.getSurface() != null ?
                                    mSurfaceViewHelp.getSurface() : mTextureView;
                            if (preview != null) {
                                LocalBroadcastManager.getInstance(preview.getContext()).
                                        sendBroadcast(new Intent(VIDEO_CAPTURE_CAMERA_ERROR));
                            }
                        } else {
                            Log.e(TAG, "Error unknown with the camera: " + error);
                        }
                    }
                });


            }


            {
                try {
                    // set preview display
                    if (mTextureView != null) {
                        // The preview target follows the same precedence as start(): the
                        // TextureView's texture, else an offscreen texture when there is no
                        // SurfaceView, else the SurfaceView's holder.
                        mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
                    }else {
                        if (mSurfaceViewHelp.getSurface() == null) {
                            mCamera.setPreviewTexture(new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
                        } else {
                            mCamera.setPreviewDisplay(mSurfaceViewHelp.getSurface().getHolder());
                        }
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "openCamera setPreviewDisplay " + ioe.toString());
                    // Rethrown so the outer catch reports the error and closes the camera instead
                    // of starting a preview with no target.
                    throw ioe;
                }
                if (null != mVCListener) {
                    // Success is reported before startPreview, so a startPreview failure follows
                    // it with an onCaptureError.
                    mVCListener.onCaptureState(VCStateCode.VC_STATE_CODE_OPEN_CAMERA_SUCCESS);
                }
                mCamera.startPreview();
            }
        } catch (RuntimeException rte) {
            Log.e(TAG, "initCamera RuntimeException e = " + rte.toString());
            rte.printStackTrace();
            if (null != mVCListener) {
                mVCListener.onCaptureError(VCErrorCode.VC_ERROR_CODE_UNKNOW);
            }
            // Only queues the close message; it runs on this same thread after the current message
            // finishes.
            closeCamera();
        } catch (Exception exception) {
            Log.e(TAG, "initCamera Exception  e =" + exception.toString());
            exception.printStackTrace();

            if (null != mVCListener) {
                mVCListener.onCaptureError(VCErrorCode.VC_ERROR_CODE_UNKNOW);
            }
            closeCamera();

        }
    }

    /**
     * Synchronized with closeCamera so two callers cannot each build a capture thread. The handler
     * is made on first use, or again after a crash cleared it.
     */
    public synchronized void openCamera() {
        if (null != mCapturehandler) {
            mCapturehandler.sendEmptyMessage(0);
        } else {
            createCameraHandler();
            mCapturehandler.sendEmptyMessage(0);
        }
    }

    public synchronized void closeCamera() {
        if (null != mCapturehandler) {
            mCapturehandler.sendEmptyMessage(1);
        } else {
            createCameraHandler();
            mCapturehandler.sendEmptyMessage(1);
        }
    }

    private void createCameraHandler() {
        // A new thread is started each time this runs; the previous handler's thread is not
        // stopped here.
        HandlerThread captureThread = new HandlerThread("Video_Capture_" + mCaptureThreadIndex);
        {
            mCaptureThreadIndex++;
            Log.i(TAG, "Video_Capture create, thread name:" + captureThread.getName());
            captureThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "Video_Capture crash, thread name:" + thread.getName());
                    // Clearing the handler makes the next openCamera or closeCamera build a fresh
                    // thread instead of posting to a dead looper.
                    mCapturehandler = null;
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                }
            });
            // The thread must be started before getLooper is called below.
            captureThread.start();
        }
        mCapturehandler = new Handler(captureThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Log.i(TAG, "closeCamera");
                    if (mCamera != null) {
                        // The frame callback is removed before stopPreview so no frame reaches the
                        // listener while the camera is being released.
                        mCamera.setPreviewCallbackWithBuffer(null);
                        mCamera.stopPreview();
                        //NOTE: camera must be released in the same thread that is created and lock
                        try {
                            mCamera.release();

                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "unknown error");
                        }

                        mCamera = null;
                    }

                } else if (msg.what == 0) {
                    // A repeated open is ignored. Reopening with new settings needs a close queued
                    // first, as start() does.
                    if (mCamera != null) {
                        Log.i(TAG, "openCamera() mCamera != null");
                        return;
                    }
                    Log.i(TAG, "openCamera()");
                    try {
                        // A non-negative id is compared with the camera's facing value, not with
                        // its index. The first camera that matches is opened.
                        if (mConfig.getCameraId() >= 0) {

                            // open the camera whose facing matches the configured id
                            int count = Camera.getNumberOfCameras();
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            for (int i = 0; i < count; ++i) {
                                Camera.getCameraInfo(i, info);
                                if (info.facing == mConfig.getCameraId()) {
                                    mCamera = Camera.open(i);
                                    break;
                                }
                            }
                        } else {

                            // no camera configured: prefer the rear camera, then the front one
                            int count = Camera.getNumberOfCameras();
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            do {
                                try {
                                    for (int i = 0; i < count; ++i) {
                                        Camera.getCameraInfo(i, info);
                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                            mCamera = Camera.open(i);
                                            // The chosen facing is written into the config, so
                                            // later reopens take the branch above and match this
                                            // same facing.
                                            mConfig.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("getAvailableQuality", "openCamera" + e.toString());
                                    mCamera = null;
                                }

                                if (mCamera == null) {

                                    for (int i = 0; i < count; ++i) {
                                        Camera.getCameraInfo(i, info);
                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                            mCamera = Camera.open(i);
                                            mConfig.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                                            break;
                                        }
                                    }
                                }

                                // With neither a rear nor a front camera opened, the error is
                                // reported and handleMessage returns without calling initCamera.
                                if (mCamera == null) {
                                    if (mVCListener != null) {
                                        mVCListener.onCaptureError(VCErrorCode.VC_ERROR_CODE_UNKNOW);
                                    }
                                    return;
                                }
                            }
                            while (false);
                        }


                        initCamera();

                    } catch (Exception exception) {
                        // Reached when Camera.open or getCameraInfo throws in the configured-id
                        // branch or during the front-camera search. The close is queued behind
                        // this message.
                        Log.e(TAG, "openCamera" + exception.toString());
                        closeCamera();
                        if (null != mVCListener) {
                            mVCListener.onCaptureError(VCErrorCode.VC_ERROR_CODE_UNKNOW);
                        }
                    }
                }
            }
        };
    }


    @Override
    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public void playLocalVideo(SurfaceView surfaceView) {
        if (null == surfaceView) {
            return;
        }
        mSurfaceViewHelp = new SurfaceViewHelp(surfaceView);
        // Captured as final, so the surfaceCreated callback starts capture only when it did not
        // already start here, and start() runs once per surface.
        final boolean isCreate = mSurfaceViewHelp.isSurfaceCreate();
        if (isCreate) {
            start();
        }
        mSurfaceViewHelp.getSurface().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "playLocalVideo Surface destroyed so stopPlayLocalVideo!");
                // Losing this surface removes the view and calls start() again, so capture goes on
                // with whatever preview target remains.
                stopPlayLocalVideo();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "playLocalVideo Surface surfaceCreated !");
                if (!isCreate) {
                    start();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "playLocalVideo surfaceChanged width = " + width + " height = " + height);
            }
        });
    }

    @Override
    public void stopPlayLocalVideo() {
        // After removing the SurfaceView, start() either reopens the camera or waits for a
        // surface, following the same branches as startPreview.
        mSurfaceViewHelp.removeSurfaceView();
        start();
    }
}
