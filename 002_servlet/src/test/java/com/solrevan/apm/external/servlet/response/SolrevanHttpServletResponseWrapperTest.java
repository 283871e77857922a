/*
 * Tests SolrevanHttpServletResponseWrapper over a Mockito response with a stubbed output stream
 * and UTF-8 encoding. One test checks that raw bytes and writer text both reach the client and are
 * captured the same way. The other checks that a write the client stream rejects throws to the
 * caller and leaves nothing captured.
 */
package com.solrevan.apm.external.servlet.response;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SolrevanHttpServletResponseWrapperTest {

	private static HttpServletResponse mockResponse(ServletOutputStream clientStream) throws IOException {
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(clientStream);
		// The wrapper builds its writer and decodes content with this encoding; left unstubbed,
		// Mockito would return null.
		when(response.getCharacterEncoding()).thenReturn("UTF-8");
		return response;
	}

	@Test
	public void capturesWhatTheClientGets() throws IOException {
		final ByteArrayOutputStream client = new ByteArrayOutputStream();
		HttpServletResponse response = mockResponse(new ServletOutputStream() {
			public void write(int b) {
				client.write(b);
			}
		});
		when(response.getHeaderNames()).thenReturn(Arrays.asList("Content-Type"));
		when(response.getHeader("Content-Type")).thenReturn("text/plain");

		SolrevanHttpServletResponseWrapper wrapper = new SolrevanHttpServletResponseWrapper(response);
		wrapper.getOutputStream().write('a');
		wrapper.getOutputStream().write("bc".getBytes("UTF-8"));
		// Offset 1 and length 2 of "xdex" write only "de", giving "abcde" so far.
		wrapper.getOutputStream().write("xdex".getBytes("UTF-8"), 1, 2);
		wrapper.getWriter().print(" Zoë €");

		// Java evaluates the arguments left to right, so getContentBytes flushes " Zoë €" from the
		// writer into the tee and the client before client.toByteArray runs.
		assertArrayEquals(wrapper.getContentBytes(), client.toByteArray());
		assertEquals("abcde Zoë €", wrapper.getContent());
		assertEquals(Collections.singletonMap("Content-Type", "text/plain"), wrapper.getHeaders());
		assertTrue(wrapper.getIoProcessElapsedTimeNanos() > 0);
	}

	@Test
	public void failedWriteReachesCallerAndIsNotCopied() throws IOException {
		SolrevanHttpServletResponseWrapper wrapper = new SolrevanHttpServletResponseWrapper(mockResponse(new ServletOutputStream() {
			// Only write(int) is overridden, and OutputStream's array writes fall back to it, so
			// writing "lost" fails on its first byte.
			public void write(int b) throws IOException {
				throw new IOException("client gone");
			}
		}));

		assertThrows(IOException.class, () -> wrapper.getOutputStream().write("lost".getBytes("UTF-8")));
		// Expected to stay empty, since no bytes are kept for a write the client never received.
		assertEquals(0, wrapper.getContentBytes().length);
	}
}
