/*
 * Loads an image asset through FileStore, decodes its bytes with BitmapFactory and wraps the
 * result in a BitmapWrapper, all from one lazily created shared instance.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

	static BitmapLoader instance;

	public static BitmapLoader getInstance() {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	/**
	 * Any Throwable from reading, decoding or wrapping is printed and makes the result null.
	 */
	public BitmapWrapper loadBitmap(String imagePath) {
		BitmapWrapper image = null;
		try {
			byte[] data = FileStore.readAsset(imagePath).readBytes();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			image = new BitmapWrapper(bitmap);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return image;
	}

}
