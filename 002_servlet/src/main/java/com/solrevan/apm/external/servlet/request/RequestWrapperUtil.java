package com.solrevan.apm.external.servlet.request;

import com.solrevan.apm.external.servlet.util.IOUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * Utility class for creating properly formatted objects for extending the HttpServletRequest, ServletRequest, etc 
 */
public class RequestWrapperUtil {
	
	/**
	 * @param request the request whose input stream is read
	 * @return the request body as bytes, or null if it could not be read
	 */
	public static byte[] readServletInputStream(ServletRequest request) {
		try {
			// On IOException the stack trace is printed and null is returned, so callers must
			// accept a null body.
			return readServletInputStream(request.getInputStream());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param servletInputStream the stream to read
	 * @return the stream contents as bytes, or null if it could not be read
	 */
	public static byte[] readServletInputStream(ServletInputStream servletInputStream) {
		try {
			// Reads the whole stream into memory; the request body has no size limit here.
			return IOUtil.readToBytes(servletInputStream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Create a ServletInputStream object from the provided content bytes
	 * @param requestBodyContents the body of the request in a byte array
	 * @return a newly created ServletInputStream object 
	 */
	public static ServletInputStream getServletInputStream(byte[] requestBodyContents) {
		// Each call gets a fresh stream over the same bytes, so the body can be read any number of
		// times from the start.
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(requestBodyContents);
		return new ServletInputStream() {
			// Only the single-byte read is overridden, so bulk reads fall back to byte-by-byte
			// calls on the ByteArrayInputStream.
			public int read () throws IOException
			{
				return byteArrayInputStream.read();
			}
		};
	}

	/**
	 * Create a BufferedReader object from the provided content bytes
	 * @param requestBodyContents the body of the request in a byte array
	 * @return a newly created BufferedReader object 
	 */
	public static BufferedReader getBufferedReader(byte[] requestBodyContents) throws UnsupportedEncodingException {
		// The body is always decoded as UTF-8, whatever character encoding the request declares.
		return new BufferedReader(new StringReader(new String(requestBodyContents, "UTF-8")));
	}

	/**
	 * Create a String from the provided content bytes
	 * @param requestBodyContents the body of the request in a byte array
	 * @return a String containing the body of the request
	 */
	public static String getContentAsString(byte[] requestBodyContents) throws UnsupportedEncodingException {
		// Same UTF-8 decoding as getBufferedReader, so getContent and getReader see the same text.
		return new String(requestBodyContents, "UTF-8");
	}

}
