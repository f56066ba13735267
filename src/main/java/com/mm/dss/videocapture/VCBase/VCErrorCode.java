package com.mm.dss.videocapture.VCBase;

/**
 * 视频采集模块错误码定义
 */
public class VCErrorCode {

    /**
     * 找不到具体对应的错误值
     */
    public static final int VC_ERROR_CODE_UNKNOW = -1;
    /**
     * 成功的状态码
     */
    public static final int VC_ERROR_CODE_SUCCESS = 0;
}
