/*
 * Turns any Drawable into a Bitmap, reusing the bitmap a BitmapDrawable already holds and
 * rendering any other drawable.
 */
package id.ixmetor.taggr.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Bitmaps {

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn into a new bitmap of its
	 * intrinsic size, or 1×1 when it has none (a colour, for example).
	 */
	public static Bitmap fromDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();

		// A drawable without an intrinsic size reports -1, and a size below 1 would make
		// createBitmap throw.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Sets the drawable's own bounds to the bitmap size so that it fills the bitmap.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

}
