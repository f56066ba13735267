/*
 * Wraps one SurfaceView and answers whether its drawing surface currently exists and is valid. A
 * positive answer is cached in isSurfaceCreate. removeSurfaceView clears both the view and the
 * cache when the screen is torn down.
 */
package com.mm.dss.videocapture.VCImp;

import android.view.Surface;
import android.view.SurfaceView;

/**
 * SurfaceView帮助类，用来管理SurfaceView的存在与否。
 */
public class SurfaceViewHelp {
	private static final String TAG = "SurfaceViewHelp";
	/**
	 * 定义所有管理的Surface视图对应的XEGL等句柄： 内部使用，不对外提供
	 */
	private Object mEglDisplay 	= null;			//其显示窗口句柄
	private Object mEglSurface 	= null;			//其EGL Surface句柄
	private Object mEglContext 	= null;			//其描画上下文句柄

	/**
	 * 定义被管理的组件组: 组件管理可以提供一些统一操作，也使得组件分离更加容易
	 */
	private SurfaceView mSurfaceView = null;	//SurfaceView进行视频显示渲染

	/**
	 * Once true, the holder is not queried again until removeSurfaceView resets it.
	 */
	private boolean isSurfaceCreate = false;
	/*********************************************************************************
	 * 
	 * 构造函数及公用属性、接口函数
	 * 
	 *********************************************************************************/
	/**
	 * 构造函数
	 * @param surface   被管理的SurfaceView对象
	 *
	 */		
	public SurfaceViewHelp(SurfaceView surface){

		mSurfaceView 	= surface;
	}

	/**
	 *  判断SurfaceView对应的Surface是否已创建且有效，结果为true后会被缓存
	 * @return boolean
	 */		
	public boolean isSurfaceCreate(){
		// Re-checks only while the cache is false, so a surface destroyed after a true result
		// still reads as created until removeSurfaceView is called.
		if(!isSurfaceCreate){
			isSurfaceCreate = checkSurfaceViewCreate(mSurfaceView);
		}
		return isSurfaceCreate;
	}
	public SurfaceView getSurface() {
		return mSurfaceView;
	}

	/**
	 * 判断SurfaceView的Surface是否有效。
	 * @param surface
	 * @return 创建成功与否
     */
	private boolean checkSurfaceViewCreate(SurfaceView surface) {

		// A missing view or holder counts as not created.
		if ((mSurfaceView == null) || (mSurfaceView.getHolder() == null))
			return false;

		Surface holderSurface = mSurfaceView.getHolder().getSurface();
		if(holderSurface == null)
		{
			return false;
		}
		// isValid is true only while the underlying surface is alive.
		return holderSurface.isValid();
	}
	/**
	 * 界面销毁的时候需要去除surfaceView的句柄
	 */
	public void removeSurfaceView(){
		// Resetting the flag too makes the next check return false instead of the stale cached
		// true.
		this.mSurfaceView = null;
		this.isSurfaceCreate = false;
	}
	
	/*********************************************************************************
	 * 
	 * 功能完成函数
	 * 
	 *********************************************************************************/
	/** 释放Surface资源，暂未实现 */
	private void uninitSurface(){
	}

}
