/*
 * Holds an Android Bitmap and exposes its size; scale returns a new wrapper around a resized copy
 * made by createScaledBitmap with filtering turned off.
 */
package app.ui;

import android.graphics.Bitmap;

public class BitmapWrapper {

	private Bitmap bitmap;

	public static BitmapWrapper scale(BitmapWrapper bitmap, int width, int height) {
		Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap.bitmap, width,
				height, false);
		return new BitmapWrapper(scaledImage);
	}

	public BitmapWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

}
