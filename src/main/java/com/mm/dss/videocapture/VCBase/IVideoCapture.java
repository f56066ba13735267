package com.mm.dss.videocapture.VCBase;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.TextureView;

/**
 * 采集对外接口
 */
public interface IVideoCapture {
    /**
     * Shows preview on the given SurfaceView, keeping the current isCreatePreview flag of the
     * two-argument overload.
     */
    void setSurfaceView(SurfaceView surfaceView);

    /**
     * When isCreatePreview is true, the camera opens as soon as the view's surface is created.
     */
    void setSurfaceView(SurfaceView surfaceView, boolean isCreatePreview);

    /**
     * TextureView alternative to the SurfaceView overloads, with the same isCreatePreview meaning.
     */
    void setPreviewView(TextureView textureView, boolean isCreatePreview);

    /**
     * 该设置函数主要是配置视频采集的属性。可调用多次，只以最新一次为准。
     * @param config 采集配置对象。 VCConfig
     */
    void config(VCConfig config);

    /**
     * 该函数是视频方向变化时调用
     * @param degrees 视频方向
     */
    void setDisplayOrientation(int degrees);

    /**
     * 用来获取当前的配置接口
     * @return VCConfig
     */
    VCConfig getConfig();
    /**
     * 该接口函数调用后，可以打开视频采集、视频预览，视频播放等操作
     */
    void startPreview();

    /**
     * 获取Camera相关信息
     *
     * @return 当前使用的Camera对象
     */
    Camera getCamera();

    /**
     * 该函数的调用条件必然是在调用startPreview之后，否则会调用失败
     * 该函数调用后，将停止视频采集，并会停止预览，停止往SurfaceView播放视频。
     * 数据获取端也不可以获取到数据。
     */
    void stopPreview();
    /**
     * 重启预览
     * 该函数意味着重新打开视频采集设备
     * 该函数必然是在调用了stopPreview后才能有效
     */
    void restartPreview();

    /**
     * 添加视频采集的回调监听。
     * 意味着不添加该回调的话，采集到的回调信息无法被上层模块接收到
     *
     * @param listener 回调监听对象
     * @see IVCListener 详细回调内容
     */
    void addListener(IVCListener listener);

    /**
     * 设置本地视频数据播放的SurfaceView
     * @param surfaceView
     */
    void playLocalVideo(SurfaceView surfaceView);

    /**
     * 停止本地播放
     */
    void stopPlayLocalVideo();
}
