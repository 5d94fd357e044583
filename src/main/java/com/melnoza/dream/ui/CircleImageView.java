/*
 * Draws the image as a center-cropped filled circle with an optional ring, by painting through a
 * BitmapShader instead of ImageView's own drawing, which onDraw never calls. Each setImage
 * override marks the cached bitmap dirty. onDraw then rebuilds the bitmap once with toBitmap, fits
 * a shader matrix to the current content size, and draws the circle and then the ring.
 */
package com.melnoza.dream.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnoza.dream.R;

/**
 * 圆形头像：图片按中心裁剪成圆形，可带一圈边框（border_width、border_color）
 */
public class CircleImageView extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;
	// 当前图片的位图，图片变了就重取
	private Bitmap bitmap;
	/**
	 * true means the bitmap must be read again on the next draw. It starts true so that the first
	 * draw loads the image.
	 */
	private boolean bitmapDirty = true;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		imageChanged();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		imageChanged();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		imageChanged();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		imageChanged();
	}

	private void imageChanged() {
		// 父类构造时也会调用，此时字段可能还没初始化
		bitmap = null;
		bitmapDirty = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawing area is the view minus its padding. Before layout, or with padding larger
		// than the view, nothing is drawn.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// For example, with 100x80 content and a 4 px border, outer is 40 and the image radius is
		// 36, centered in the content.
		float outer = Math.min(width, height) / 2f;
		float radius = outer - borderWidth;
		if (bitmapDirty) {
			// A drawable with no intrinsic size is rendered at the content size of this first
			// draw. Later resizing does not rebuild it until the image changes again.
			bitmap = toBitmap(getDrawable(), width, height);
			bitmapDirty = false;
		}
		if (bitmap != null && radius > 0) {
			// 按中心裁剪，铺满圆的外接正方形
			float side = radius * 2;
			// For example, with a 200x100 bitmap and side 72, the scale is max(0.36, 0.72) = 0.72,
			// giving 144x72. The wider side overflows and the circle crops it.
			float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
			shaderMatrix.reset();
			shaderMatrix.setScale(scale, scale);
			// The translation centers the scaled bitmap on (cx, cy), so the crop is taken from the
			// middle of the image.
			shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
			// A new shader is built on each draw because its matrix depends on the current size.
			// CLAMP only matters if the image does not cover the circle.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, radius, bitmapPaint);
		}
		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke straddles its path, so a radius of outer - borderWidth/2 puts the ring
			// exactly between the image edge and outer.
			canvas.drawCircle(cx, cy, outer - borderWidth / 2f, borderPaint);
		}
	}

	/**
	 * 取图片的位图；不是位图的图片画到一张新位图上
	 */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			// A missing or zero-size bitmap yields null, and then only the border is drawn.
			if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
				return bm;
			}
			return null;
		}
		// A drawable without an intrinsic size, such as a ColorDrawable reporting -1, takes the
		// content size instead.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		try {
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			// The bounds are saved and restored so that drawing into the temporary bitmap leaves
			// the drawable's bounds as its other users see them.
			Rect old = new Rect(drawable.getBounds());
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
			drawable.setBounds(old);
			return bm;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
