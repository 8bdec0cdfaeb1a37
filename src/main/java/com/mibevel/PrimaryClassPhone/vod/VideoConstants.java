package com.mibevel.PrimaryClassPhone.vod;

/**
 * 点播课件常量类
 */
public class VideoConstants {

	//--------------------- 视频文件名称--------------------------------
	public static final String videoFileName = "video.mp4";
	
}
