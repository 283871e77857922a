package com.solrevan.apm.external.servlet.util;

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
		// Blocks until the end of the stream and leaves the stream open.
		return inputStream.readAllBytes();
	}
}
