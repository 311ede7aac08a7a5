/*
 * Formats track durations and locates the hidden album-art folder under the shared Pictures
 * directory.
 */
package id.ixmetor.taggr.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Musics {

	public static String parseTrackMinuteLength(int durationInSec) {
		// For example, 125 gives "2:05"; minutes are not wrapped into hours, so 3725 gives
		// "62:05".
		String minute = String.valueOf(durationInSec / 60);
		String second = String.valueOf(durationInSec % 60);
		if (second.length() < 2) {
			second = "0" + second;
		}

		return minute + ":" + second;
	}

	public static File getAlbumArtDir(Context context) {
		File dir = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),
				"/.albumarts/");

		if (!dir.exists())
			dir.mkdirs();

		return dir;
	}

}
