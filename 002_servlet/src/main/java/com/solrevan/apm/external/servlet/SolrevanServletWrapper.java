package com.solrevan.apm.external.servlet;

import java.io.IOException;
import java.util.Map;

/**
 * Interface that Solrevan defines for extending the Servlet classes 
 */
public interface SolrevanServletWrapper {

	/**
	 * Implemented by the request wrapper; the body is read once and kept in memory so it can be
	 * reported here after the application has consumed it.
	 */
	String getContent() throws IOException;

	byte[] getContentBytes() throws IOException;

	Map<String, String> getHeaders();

	Long getIoProcessElapsedTimeNanos();
}
