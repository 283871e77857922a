package com.solrevan.apm.external.servlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for the servlet wrappers.
 */
public class IOUtil {

	/**
	 * Read the given stream to its end
	 * @param inputStream the stream to read
	 * @return every byte the stream gave
	 */
	public static byte[] readToBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
