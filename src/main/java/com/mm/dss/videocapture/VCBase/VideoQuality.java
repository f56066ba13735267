/*
 * Holds a requested preview size and frame rate, and matches them against what a camera's
 * Camera.Parameters reports. determineClosestSupportedResolution returns a new object whose size
 * the camera supports, and determineMaximumSupportedFramerate returns the fastest supported fps
 * range in frames per second.
 */
package com.mm.dss.videocapture.VCBase;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * 视频图像质量定义，包括图像宽高
 * 实现图像宽高的适配设置
 */

public class VideoQuality{
	public int resX = 0;
	public int resY = 0;
	public int[]	mFrameRate = null;
	public final static String TAG = VideoQuality.class.getSimpleName();

	/**
	 * 由宽高初始化
	 * @param resX
	 * @param resY
     */
	public VideoQuality(int resX, int resY) 
	{			
		this.resX = resX;
		this.resY = resY;
		// A one-element array holding 15, so getMaxFrameRate returns 15 unless the array is
		// replaced.
		mFrameRate = new int[1];
		mFrameRate[0] = 15;
	}

	public VideoQuality cloneObject(){
		return new VideoQuality(resX, resY);
	}
	
	/** 
	 *  @param params 
	 *  @param quality
	 *  @return VideoQuality
	 */
	public static VideoQuality determineClosestSupportedResolution(Camera.Parameters params, VideoQuality quality) {
		// The copy gets only the size, and its frame rate is the default 15; if the list is empty
		// or every size is square, this unchanged copy is returned.
		VideoQuality v = quality.cloneObject();
		int minDist = Integer.MAX_VALUE;
		
		String supportedSizesStr = "Supported resolutions: ";
		List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();	
		Log.e("JN_test","********************************************");
		//first find  the certant matching preview size
		for(Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext();)
		{
			Camera.Size size = it.next();
			if(size.width == quality.resX && size.height == quality.resY)
			{
				v.resX = size.width;
				v.resY = size.height;
				return v;
			}
		}
		//secondary find the cloest matchong preview size
		for(Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext();)
		{			
			Camera.Size size = it.next();
			supportedSizesStr += size.width+"x"+size.height+(it.hasNext()?", ":"");
			int dist = Math.abs(quality.resX- size.width);   //以宽作为底
			if (dist<minDist && size.width!=size.height)   //跳过宽高相等的尺寸
			{
				minDist = dist;
				v.resX = size.width;
				v.resY = size.height;
			}				
		}
		Log.i(TAG, supportedSizesStr);
		Log.e("JN_test", supportedSizesStr);
		if (quality.resX!=v.resX || quality.resY!=v.resY) {
			Log.i(TAG, "Resolution modified: "+quality.resX+"x"+quality.resY+"->"+v.resX+"x"+v.resY);				
			Log.e("JN_test", "Resolution modified: "+quality.resX+"x"+quality.resY+"->"+v.resX+"x"+v.resY);	
			}
		return v;
	
	}


	/**
	 * Determines the maximum supported framerate for the camera
	 * that was chosen for the {@link Camera.Parameters} object. 
	 * 
	 */
	@SuppressLint("NewApi")
	public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
		int[] maxFps = new int[]{0,0};
		String supportedFpsRangesStr = "Supported frame rates: ";
		List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
		for(Iterator<int[]> it = supportedFpsRanges.iterator(); it.hasNext();) {
			int[] interval = it.next();
			Log.v(TAG, "fps__:" + interval[0] + "~" +interval[1]);
			supportedFpsRangesStr +=  interval[0]/1000 + "-" + interval[1]/1000 + "fps" +(it.hasNext()?", ":"");
			// Prefers the higher upper bound and breaks ties on the higher lower bound. For
			// example, [15000,30000] then [30000,30000] ends on the second range.
			if (interval[1] > maxFps[1] || (interval[0] > maxFps[0] && interval[1] == maxFps[1])) {
				maxFps = interval;
			}
		}
		Log.i("JN_test", supportedFpsRangesStr+"   maxFps::" + maxFps[0] + "    " + maxFps[1]);
		Log.i(TAG,supportedFpsRangesStr);
		// Android reports fps times 1000, so [30000,30000] becomes {30,30}; an empty list returns
		// {0,0}.
		for(int i=0;i<maxFps.length;i++)
		{
			maxFps[i]=maxFps[i]/1000;
		}
		return maxFps;
	}

	/**
	 * 获取当前摄像头宽高比
	 * @return
     */
	public float getRate()
	{
		// Float division, so 640x480 gives about 1.333; a zero resY yields Infinity or NaN, not an
		// exception.
		return (float)resX/resY;
	}
	
	/**
	 *  @return int
	 */
	public int getMaxFrameRate()
	{
		if(mFrameRate == null)
			return 0;
		return mFrameRate[mFrameRate.length-1];
	}
	
}
