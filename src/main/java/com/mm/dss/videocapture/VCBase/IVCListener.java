package com.mm.dss.videocapture.VCBase;

/**
 * 定义了视频采集模块对外事件的接口，如所获取的数据帧，打开相机成功。错误事件通知等
 */
public interface IVCListener {

    /**
     * 所获取到的YUV视频数据帧通知回调
     * @param picData YUV帧数据
     */
    void onYUVFrame(byte[] picData);

    /**
     * 视频采集状态变化通知回调
     * @param code 具体的视频状态码，参见{@link VCStateCode}
     */
    void onCaptureState(int code);

    /**
     * 视频采集过程中错误通知
     * @param code 具体的错误码,参见VCErrorCode
     */
    void onCaptureError(int code);
}
