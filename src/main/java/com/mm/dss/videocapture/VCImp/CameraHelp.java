/*
 * Checks whether any camera on the device faces the given direction by reading the info of each
 * camera index in turn and returning at the first match.
 */
package com.mm.dss.videocapture.VCImp;

import android.hardware.Camera;

/**
 * Camera帮助类，用来查询设备上的摄像头。
 */
public class CameraHelp {

	/**
	 * 判断指定朝向（前置或后置）的摄像头是否存在
	 * @param nCameraId 摄像头朝向，Camera.CameraInfo.CAMERA_FACING_BACK 或 CAMERA_FACING_FRONT
	 * @return 存在该朝向的摄像头时为true
	 */
	public static boolean isAvailableCamera(int nCameraId) {
		// One CameraInfo is reused, and each index overwrites it. With no cameras the loop never
		// runs and the result is false.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == nCameraId) {
				return true;
			}
		}
		return false;
	}
}
