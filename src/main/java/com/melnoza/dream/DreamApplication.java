/*
 * Runs once at process start: builds the dream folder tree under external storage, publishes its
 * paths through Common and ImageTool, creates the folders, then sets up the shared image loader
 * with default settings.
 */
package com.melnoza.dream;

import android.app.Application;
import android.os.Environment;

import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.ImageTool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 程序入口：创建本地目录，初始化图片加载
 */
public class DreamApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dream";
		Common.DIR_CACHE = root + "/cache";
		Common.DIR_IMAGES = root + "/images";
		Common.DIR_AUDIO = root + "/audio";
		Common.DIR_VIDEOS = root + "/videos";
		// Ends with a slash, so a file name appended to it lands inside the images folder.
		ImageTool.ALBUM_PATH = Common.DIR_IMAGES + "/";
		for (String dir : new String[] { Common.DIR_CACHE, Common.DIR_IMAGES, Common.DIR_AUDIO, Common.DIR_VIDEOS }) {
			// mkdirs also creates missing parent folders; its result is ignored, so a folder that
			// already exists is not treated as an error.
			new File(dir).mkdirs();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
