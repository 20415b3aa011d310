/*
 * Copies the bytes of a picked content URI into a named file under a given directory, in 8 KB
 * chunks.
 */
package cn.com.lanlano.chsiapp.filepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a file picker's result into a file path the share request can name.
 */
public class FilePathResolver {
	/**
	 * Copies the picked content into dir and returns the copy's path, or null when it cannot be
	 * read.
	 */
	public static String resolve(Context context, Intent data, String dir) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		String name = uri.getLastPathSegment();
		// getName strips any directory part, so a segment such as "docs/a.pdf" still lands as
		// dir/a.pdf, and a missing segment gives "shared". An existing file with that name is
		// overwritten.
		File out = new File(dir, name == null ? "shared" : new File(name).getName());
		out.getParentFile().mkdirs();
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
			os.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any open or copy failure yields null, the same as having no picked data.
			return null;
		}
		return out.getAbsolutePath();
	}
}
