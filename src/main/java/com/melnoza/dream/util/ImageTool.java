/*
 * Bitmap helpers. One draws a copy with zero colour saturation. One rewrites a photo file so its
 * pixels match its EXIF orientation. One saves a bitmap as a JPEG in a public pictures folder and
 * asks the media scanner to index it. ALBUM_PATH is only a shared field, and none of these methods
 * reads it.
 */
package com.melnoza.dream.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具
 */
public class ImageTool {
	// 拍照图片的保存目录（以"/"结尾），由DreamApplication设置并创建
	public static String ALBUM_PATH;

	/**
	 * 灰度图
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		// The result is a new ARGB_8888 bitmap the size of the source. Drawing through a colour
		// matrix with saturation 0 leaves only grey levels and alpha.
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * 按照片的旋转信息把图片转正后重新保存
	 */
	public static boolean isXuanZhuan(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are handled; a mirrored or absent orientation leaves
			// degree at 0.
			int degree = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
			// Returns false and leaves the file alone when no turn is needed, so true means the
			// file was rewritten.
			if (degree == 0) {
				return false;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// Example: a 4000x3000 photo tagged ROTATE_90 becomes 3000x4000. The final argument
			// turns on filtering while rotating.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// Overwrites the source path as a JPEG at quality 90.
			FileOutputStream out = new FileOutputStream(path);
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存图片到相册
	 */
	public static boolean saveImageToGallery(Context context, Bitmap bmp) {
		try {
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "dream");
			dir.mkdirs();
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// The scan broadcast lets gallery apps list the new file. The result returned is
			// compress's own result and says nothing about the scan.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
