/*
 * Decodes the file at full size, then either stretches it to the box or scales it and crops the
 * centre.
 */
package cn.com.lanlano.chsiapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Makes a width by height thumbnail of the picture at a path.
 */
public class ThumbnailUtil {
	/**
	 * With crop the picture is scaled to cover the box and its centre cut out, keeping its ratio;
	 * without, it is stretched to the box. Null when the file is no picture.
	 */
	public static Bitmap createThumbnail(String path, int width, int height, boolean crop) {
		Bitmap src = BitmapFactory.decodeFile(path);
		if (src == null) {
			return null;
		}
		if (!crop) {
			return Bitmap.createScaledBitmap(src, width, height, true);
		}
		// The larger ratio makes both sides reach the box: a 400 by 200 picture in a 100 by 100
		// box scales by 0.5 to 200 by 100, and the cut starts at x 50, y 0.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		// Keeps rounding from leaving a side below the box, which would push the cut outside the
		// scaled picture.
		int scaledW = Math.max(width, Math.round(src.getWidth() * scale));
		int scaledH = Math.max(height, Math.round(src.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, true);
		return Bitmap.createBitmap(scaled, (scaledW - width) / 2, (scaledH - height) / 2, width, height);
	}
}
