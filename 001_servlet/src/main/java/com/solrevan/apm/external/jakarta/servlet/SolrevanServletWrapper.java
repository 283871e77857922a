/*
 * Contract for wrappers that expose captured body text and bytes, a header map, and time spent on
 * I/O.
 */
package com.solrevan.apm.external.jakarta.servlet;

import java.io.IOException;
import java.util.Map;

public interface SolrevanServletWrapper {
    String getContent() throws IOException;
    byte[] getContentBytes() throws IOException;
    Map<String, String> getHeaders();
    Long getIoProcessElapsedTimeNanos();
}
