package jjyy.android.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class FileIO {
	/**
	 * Reads the stream to its end and returns it as UTF-8 text. The stream is closed.
	 */
	public static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte buf[] = new byte[4096];
		try {
			int numread;
			while ((numread = is.read(buf)) > 0) {
				bos.write(buf, 0, numread);
			}
		} finally {
			is.close();
		}
		return bos.toString("UTF-8");
	}
}
