/*
 * File helpers: download streams an HTTP response body into a file through copyStream, getTemp
 * creates files in the cache directory, and move relies on getDirOrCreate before renaming. A
 * directory that cannot be created throws IOException, while a failed rename returns false.
 */
package id.ixmetor.taggr.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Files {

	public static void download(String fromUrl, File destFile) throws IOException {
		URL url = new URL(fromUrl);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// The output file is opened before the response is read, so a failed request can leave an
		// empty or partial file; both streams are closed and the connection is disconnected either
		// way.
		try (FileOutputStream os = new FileOutputStream(destFile);
			 InputStream in = c.getInputStream()) {
			copyStream(in, os);
		} finally {
			c.disconnect();
		}
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (; ; ) {
			// read returns up to 1024 bytes, or -1 at the end of the stream; only count bytes are
			// written because the last chunk is usually shorter. Neither stream is closed here.
			int count = is.read(bytes);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	public static File getTemp(Context context) throws IOException {
		String currentMS = String.valueOf(System.currentTimeMillis());
		return File.createTempFile(currentMS, null, context.getCacheDir());
	}

	public static File getDirOrCreate(String path) throws IOException {
		File dir = new File(path);
		if (!dir.exists()) {
			boolean success = dir.mkdirs();
			if (!success) {
				throw new IOException("Cannot create directory " + dir);
			}
		}
		return dir;
	}

	public static boolean move(File sourceFile, String destPath) throws IOException {
		File destDir = getDirOrCreate(destPath);
		File destFile = new File(destDir.getAbsolutePath() + File.separator + sourceFile.getName());
		return sourceFile.renameTo(destFile);
	}

	public static boolean rename(File sourceFile, String newName) {
		File destFile = new File(sourceFile.getParent() + File.separator + newName);
		return sourceFile.renameTo(destFile);
	}

	public static String getExtension(File file) {
		String ext = "";
		String fileName = file.getName();
		// Uses the last dot: "song.tag.mp3" gives "mp3", while "README" and "track." both give "".
		int i = fileName.lastIndexOf('.');

		if (i >= 0) {
			ext = fileName.substring(i + 1);
		}
		return ext;
	}

}
