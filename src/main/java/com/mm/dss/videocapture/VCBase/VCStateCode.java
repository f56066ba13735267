package com.mm.dss.videocapture.VCBase;

/**
 * 采集模块事件状态码定义
 */
public class VCStateCode {

    /**
     * 找不到具体对应的状态值
     */
    public static final int VC_STATE_CODE_UNKNOW = -1;

    /**
     * 视频数据格式切换为YV12
     */
    public static final int VC_STATE_CODE_IMGFORMAT_CHANGE_YV12 = 0;
    /**
     * 摄像头打开成功状态码
     */
    public static final int VC_STATE_CODE_OPEN_CAMERA_SUCCESS = 1;
}
