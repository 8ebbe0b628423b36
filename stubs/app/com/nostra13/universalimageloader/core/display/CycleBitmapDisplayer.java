/*
 * Our own class, not part of Universal Image Loader: it sits in UIL's display package only
 * because the chat adapters import it from there
 * (com.nostra13.universalimageloader.core.display.CycleBitmapDisplayer).
 * UIL 1.9.5's own CircleBitmapDisplayer takes a stroke colour, not a size.
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded picture as a round image of {@code size} x {@code size} px: the picture's middle
 * square, scaled to that size, cut to a circle.
 */
public class CycleBitmapDisplayer implements BitmapDisplayer {
	private final int size;

	public CycleBitmapDisplayer(int size) {
		this.size = size;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(toRound(bitmap, size));
	}

	private static Bitmap toRound(Bitmap source, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		int width = source.getWidth();
		int height = source.getHeight();
		// Centre-crop: the shorter side fills the circle.
		float scale = (float) size / Math.min(width, height);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((size - width * scale) / 2f, (size - height * scale) / 2f);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		float radius = size / 2f;
		new Canvas(output).drawCircle(radius, radius, radius, paint);
		return output;
	}
}
