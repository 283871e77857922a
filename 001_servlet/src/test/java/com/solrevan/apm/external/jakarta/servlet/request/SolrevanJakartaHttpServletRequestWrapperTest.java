/*
 * Checks SolrevanJakartaHttpServletRequestWrapper against a Mockito request that has parameters
 * and one header but no stubbed input stream.
 */
package com.solrevan.apm.external.jakarta.servlet.request;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SolrevanJakartaHttpServletRequestWrapperTest {

	@Test
	public void answersParametersFromSnapshot() throws IOException {
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("name", new String[] { "a", "b" });
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterMap()).thenReturn(parameters);
		when(request.getHeaderNames()).thenReturn(Collections.enumeration(Collections.singletonList("X-Trace")));
		when(request.getHeader("X-Trace")).thenReturn("t1");

		SolrevanJakartaHttpServletRequestWrapper wrapper = new SolrevanJakartaHttpServletRequestWrapper(request);

		// getParameter gives the first stored value, "a" out of {"a","b"}, and gives null for a
		// name the map lacks.
		assertEquals("a", wrapper.getParameter("name"));
		assertNull(wrapper.getParameter("missing"));
		assertArrayEquals(new String[] { "a", "b" }, wrapper.getParameterValues("name"));
		// The map the wrapper hands out must reject changes, so callers cannot alter the
		// parameters it answers from.
		assertThrows(UnsupportedOperationException.class, () -> wrapper.getParameterMap().put("id", new String[0]));
		assertEquals(Collections.singletonMap("X-Trace", "t1"), wrapper.getHeaders());
		// getInputStream is unstubbed, so the mock returns null; the expected result is null
		// content with an empty, non-null byte array.
		assertNull(wrapper.getContent());
		assertEquals(0, wrapper.getContentBytes().length);
	}
}
