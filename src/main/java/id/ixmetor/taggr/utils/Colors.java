/*
 * Lightens or darkens ARGB colours by scaling the brightness channel in HSV, leaving hue and
 * saturation as they were.
 */
package id.ixmetor.taggr.utils;

import android.graphics.Color;

public class Colors {

	/**
	 * Scales the HSV value by 1.2 (capped at 1); alpha is kept.
	 */
	public static int lighten(int color) {
		return scaleValue(color, 1.2f);
	}

	/**
	 * Scales the HSV value by 0.8; alpha is kept.
	 */
	public static int darken(int color) {
		return scaleValue(color, 0.8f);
	}

	private static int scaleValue(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// For example, a value of 0.9 times 1.2 gives 1.08, which is capped to 1.
		hsv[2] = Math.min(hsv[2] * factor, 1f);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

}
