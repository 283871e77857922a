package com.solrevan.apm.external.servlet.request;

import com.solrevan.apm.external.servlet.SolrevanServletWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class is a wrapper to the HttpServletRequestWrapper.
 * It captures the body of the request so that it can be read again after it has been cached.
 */
public class SolrevanHttpServletRequestWrapper extends HttpServletRequestWrapper implements SolrevanServletWrapper {

	/**
	 * Used to hold the contents of the request body
	 */
	private byte[] requestBodyContents = null;
	/**
	 * Stays 0 until the constructor finishes; it then holds the time spent reading the parameters
	 * and the body.
	 */
	private Long ioProcessElapsedTimeNanos = 0L;
	private Map parameterMap;



  /**
   * Constructor
   * @param request The HttpServletRequest to wrap and process
   */
  public SolrevanHttpServletRequestWrapper (HttpServletRequest request) {

    // Call parent which saves the request
    super(request);

    // The timer covers both the parameter map and the body read, so parsing form parameters is
    // counted as request I/O.
    long startNanoTime = System.nanoTime();
    // Cache the parameter map for the parameter accessors below
    parameterMap = request.getParameterMap();

    // Cache the body of the request
    requestBodyContents = RequestWrapperUtil.readServletInputStream(request);
	// For example, a start of 1,000 ns and an end of 251,000 ns record 250,000 ns.
	ioProcessElapsedTimeNanos = System.nanoTime() - startNanoTime;
  }

  /**
   * @return A ServletInputStream that wraps a ByteArrayInputStream based on the stored contents of the request
   */
  public ServletInputStream getInputStream() throws IOException 
  {
    // If the body could not be read, requestBodyContents is null: the application gets an
    // IOException, as it would have from the wrapped request.
    if (requestBodyContents == null)
    {
      throw new IOException("The request body could not be read");
    }
    return RequestWrapperUtil.getServletInputStream(requestBodyContents);
  }
  
  /**
   * @return A BufferedReader that wraps a StringReader based on the stored contents of the request
   */
  public BufferedReader getReader() throws IOException
  {
    // Decodes as UTF-8 and ignores the request's declared character encoding.
    if (requestBodyContents == null)
    {
      throw new IOException("The request body could not be read");
    }
    return RequestWrapperUtil.getBufferedReader(requestBodyContents);
  }

  
/**
 * Answers from the map cached in the constructor, not from the wrapped request, so parameters are
 * taken as they stood when the wrapper was built.
 */
public String getParameter(java.lang.String name)
{
  String[] value = null;

  if (parameterMap.containsKey(name))
  {
    value = (String[])(parameterMap.get(name));
  }

    // Returns the first of several values for the same name, and null when the name is absent.
    return value != null ? value[0] : null;
}

public java.util.Map	getParameterMap()
{
  // The view is read-only, but it reflects the cached map.
  return Collections.unmodifiableMap(parameterMap);
}

public java.util.Enumeration	getParameterNames()
{
  return Collections.enumeration(parameterMap.keySet());
}

public String[]	getParameterValues(java.lang.String name)
{
  String[] value = null;

  if (parameterMap.containsKey(name))
  {
    value = (String[])(parameterMap.get(name));
  }
  
    return value;
}

@Override
public String getContent() throws IOException {
	// Decodes as UTF-8, like getReader; null, like getContentBytes, if the body could not be read.
	return requestBodyContents == null ? null : RequestWrapperUtil.getContentAsString(requestBodyContents);
}

@Override
public byte[] getContentBytes() throws IOException {
	// Returns the cached array itself, so a caller that changes it alters what later readers of
	// the body see.
	return requestBodyContents;
}

@Override
public Map<String, String> getHeaders() {
	// A header sent more than once keeps only the value getHeader returns, which is the first.
	Map<String, String> map = new HashMap<String, String>();

	Enumeration e = getHeaderNames();
	while (e.hasMoreElements()) {
		String headerName = (String) e.nextElement();
		map.put(headerName, getHeader(headerName));
	}
	return map;
}

@Override
public Long getIoProcessElapsedTimeNanos() {
	return ioProcessElapsedTimeNanos;
}
}
