package com.mm.dss.videocapture.VCBase;

import com.mm.dss.videocapture.VCImp.CameraHelp;

/**
 * 在采集模块中，定义了采集模块所需要的配置参数
 */
public class VCConfig {

    /**
     * 摄像头不旋转
     */
    public static final int CAMERA_ANGLE_0 = 0;
    /**
     * 摄像头旋转90度
     */
    public static final int CAMERA_ANGLE_90 = 90;
    /**
     * 摄像头旋转180度
     */
    public static final int CAMERA_ANGLE_180 = 180;
    /**
     * 摄像头旋转270度
     */
    public static final int CAMERA_ANGLE_270 = 270;

    /**
     * 需要开启的Camera的ID,默认为-1（未设置）
     */
    private int mCameraId = -1;
    /**
     * 摄像头旋转之后的角度
     * 由于摄像头安装之后，采集的数据不一定是正放的，此时需要调整之后再输出。
     * 该参数默认为0。
     */
    private int mCameraAngle = CAMERA_ANGLE_0;
    /**
     * 视频帧率
     */
    private int mFrameRate = 15;
    /**
     * 输出的视频宽度。
     */
    private int mWidth = 640;
    /**
     * 输出的视频高度。
     */
    private int mHeight = 480;

    /**
     * 设置采集的摄像头ID，即前置还是后置摄像头，
     * 只有当该摄像头可用时才会生效
     * @param nCameraId 摄像头ID
     */
    public void setCameraId(int nCameraId) {
        // An unavailable ID is silently ignored, so mCameraId keeps its previous value, -1 if it
        // was never set.
        if (CameraHelp.isAvailableCamera(nCameraId)) {
            // Callers cannot tell whether the ID was accepted except by reading getCameraId
            // afterwards.
            mCameraId = nCameraId;
        }
    }

    /**
     * 获取摄像头ID
     * @return 对应的摄像头：
     */
    public int getCameraId() {
        // Returns -1 until a call to setCameraId passes the availability check.
        return mCameraId;
    }

    /**
     * 设置采集到视频图像宽切换值，即将视频图像切换到正确显示。注意本操作并不会影响输出的视频图像色彩格式及内容
     * @param nCameraAngle 切换的角度，目前仅支持90的倍数
     */
    public void setCameraAngle(int nCameraAngle) {
        // No range check is made here, so values outside 0, 90, 180 and 270 are stored as given.
        this.mCameraAngle = nCameraAngle;
    }

    /**
     * 获取当前配置对象的摄像头图像反转角度
     * @return 角度值
     */
    public int getCameraAngle() {
        return mCameraAngle;
    }

    /**
     * 设置摄像头的采集帧率，数值不要超过摄像头所支持的最大帧率。
     *
     * @param nFrameRate 采集帧率
     */
    public void setFrameRate(int nFrameRate) {
        // Stored without checking against the camera's supported range; the default is 15.
        this.mFrameRate = nFrameRate;
    }

    /**
     * 获取采集帧率
     *
     * @return 帧率
     */
    public int getFrameRate() {
        return mFrameRate;
    }

    /**
     * 设置采集视频的宽度
     * 注意这里的宽高设置与{@link #setCameraAngle(int)}的功能的明确区分
     * 注意该宽设置值，应当是摄像头所支持的。
     *
     * @param nWidth 视频宽度
     */
    public void setPreviewWidth(int nWidth) {
        // Stored as given. Defaults are 640x480, and the camera may choose a different supported
        // size.
        this.mWidth = nWidth;
    }

    /**
     * 获取所设定的采集视频图像的宽度
     *
     * @return 全局配置图像宽度
     */
    public int getPreviewWidth() {
        return mWidth;
    }

    /**
     * 设置采集视频的高度
     * 注意这里的宽高设置与{@link #setCameraAngle(int)}的功能的明确区分
     * 注意该高度值的设置，应当是摄像头所支持的。
     *
     * @param nHeight 视频高度
     */
    public void setPreviewHeight(int nHeight) {
        this.mHeight = nHeight;
    }

    /**
     * 获取所设定采集视频图像的高度
     *
     * @return 全局配置的采集视频图像高度
     */
    public int getPreviewHeight() {
        return mHeight;
    }


}
