/*
 * Process-wide static state shared by the activities: the server base address, the logged-in user,
 * two carts, the local folder paths, contact and share text, and the list and flags for the
 * full-size image viewer. Most fields are plain mutable statics with no locking; the DIR_ paths
 * stay null until DreamApplication.onCreate sets them.
 */
package com.melnoza.dream.common;

import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;

import java.util.ArrayList;

/**
 * 全局常量与全局数据
 */
public class Common {
	// 服务器地址：本机后台，端口是设置 dream.port，默认与后台的默认端口一致
	public static final String HOST = "http://localhost:" + System.getProperty("dream.port", "8090");
	// 当前版本
	public static String versionCode = "1";

	// 当前用户
	public static UserEntity currUser;
	// 音乐购物车
	public static ArrayList<YinYueEntity> shopCar;
	// 商品购物车
	public static ArrayList<ShangPinDetailEntity> shopCar2;

	// 本地目录，由DreamApplication创建
	public static String DIR_CACHE;
	public static String DIR_IMAGES;
	public static String DIR_AUDIO;
	public static String DIR_VIDEOS;

	// 客服电话
	public static String phone;
	// 分享
	public static String ShareURL;
	public static String ShareText;

	// 微信支付
	public static final String WXPAY_APP_ID = "";
	public static final String WXPAY_MCH_ID = "";

	// 查看大图
	public static ArrayList<String> imageToSeeList = new ArrayList<String>();
	public static int selectIndex;
	public static boolean imageToSeeIshowSave;
	public static boolean imageToSeeIshowDetele;
}
