/*
 * Tests SolrevanHttpServletRequestWrapper and RequestWrapperUtil with a Mockito request whose
 * input stream holds a UTF-8 JSON body. The first test reads the body twice, once as bytes and
 * once as characters. It then checks the captured content, parameter lookups, headers and a
 * positive I/O time. The second test checks that readServletInputStream gives the bytes, or null
 * once getInputStream throws.
 */
package com.solrevan.apm.external.servlet.request;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.solrevan.apm.external.servlet.util.IOUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SolrevanHttpServletRequestWrapperTest {

	/**
	 * "ë" takes two bytes in UTF-8, so a wrong charset would fail the content checks; with no
	 * trailing newline, joining the reader's lines with "\n" rebuilds the body exactly.
	 */
	private static final String BODY = "{\n\t\"name\": \"Zoë\",\n\t\"id\": 7\n}";

	@Test
	public void capturesBodyParametersAndHeaders() throws IOException {
		byte[] bytes = BODY.getBytes("UTF-8");
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("name", new String[] { "a", "b" });
		parameters.put("id", new String[] { "7" });
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterMap()).thenReturn(parameters);
		when(request.getInputStream()).thenReturn(RequestWrapperUtil.getServletInputStream(bytes));
		when(request.getHeaderNames()).thenReturn(Collections.enumeration(Arrays.asList("Content-Type", "X-Trace")));
		when(request.getHeader("Content-Type")).thenReturn("application/json");
		when(request.getHeader("X-Trace")).thenReturn("t1");

		SolrevanHttpServletRequestWrapper wrapper = new SolrevanHttpServletRequestWrapper(request);

		// The stream is read to its end and the reader is then read again, and both must give the
		// whole body, so the wrapper is expected to serve the body more than once.
		assertArrayEquals(bytes, IOUtil.readToBytes(wrapper.getInputStream()));
		assertEquals(BODY, wrapper.getReader().lines().collect(Collectors.joining("\n")));
		assertEquals(BODY, wrapper.getContent());
		assertArrayEquals(bytes, wrapper.getContentBytes());
		assertEquals("a", wrapper.getParameter("name"));
		assertNull(wrapper.getParameter("missing"));
		assertArrayEquals(new String[] { "a", "b" }, wrapper.getParameterValues("name"));
		// Names come back in HashMap order, which is undefined, so they are compared as sets.
		assertEquals(parameters.keySet(), new HashSet<Object>(Collections.list(wrapper.getParameterNames())));
		assertEquals(parameters, wrapper.getParameterMap());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("X-Trace", "t1");
		assertEquals(headers, wrapper.getHeaders());
		// Positive only if the reads above recorded some elapsed time.
		assertTrue(wrapper.getIoProcessElapsedTimeNanos() > 0);
	}

	@Test
	public void readServletInputStreamGivesBytesOrNullOnError() throws IOException {
		byte[] bytes = BODY.getBytes("UTF-8");
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getInputStream()).thenReturn(RequestWrapperUtil.getServletInputStream(bytes));
		assertArrayEquals(bytes, RequestWrapperUtil.readServletInputStream(request));

		// Restubbing the same mock to throw exercises the error path, where the helper is expected
		// to return null rather than pass the IOException on.
		when(request.getInputStream()).thenThrow(new IOException("closed"));
		assertNull(RequestWrapperUtil.readServletInputStream(request));
	}
}
