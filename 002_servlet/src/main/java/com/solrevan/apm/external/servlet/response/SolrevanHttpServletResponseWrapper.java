package com.solrevan.apm.external.servlet.response;

import com.solrevan.apm.external.servlet.SolrevanServletWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This class is a wrapper to the HttpServletResponseWrapper.
 * Everything written to the response goes through one TeeServletOutputStream, so the body can be
 * read back after it has been sent.
 */
public class SolrevanHttpServletResponseWrapper extends HttpServletResponseWrapper implements SolrevanServletWrapper {

	/**
	 * Created on the first call to getOutputStream or getWriter
	 */
	private TeeServletOutputStream teeServletOutputStream = null;
	/**
	 * Wraps the same tee as the output stream, so text and bytes land in one copy in write order.
	 */
	private PrintWriter printWriter = null;

	/**
	 * Constructor
	 * @param response The HttpServletResponse to wrap
	 */
	public SolrevanHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * @return the one TeeServletOutputStream over the wrapped response
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (teeServletOutputStream == null) {
			teeServletOutputStream = new TeeServletOutputStream(getResponse());
		}
		return teeServletOutputStream;
	}

	/**
	 * @return a PrintWriter over the same TeeServletOutputStream, in the response's character encoding
	 */
	public PrintWriter getWriter() throws IOException {
		if (printWriter == null) {
			// The encoding is fixed when the writer is first made. A later change to the response
			// encoding does not affect the writer, though getContent decodes with the current one.
			printWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return printWriter;
	}

	@Override
	public String getContent() throws IOException {
		// Decodes with the encoding the response has at the time of this call.
		return new String(getContentBytes(), getCharacterEncoding());
	}

	@Override
	public byte[] getContentBytes() throws IOException {
		// Text still held by the writer is pushed into the tee first.
		if (printWriter != null) {
			printWriter.flush();
		}
		// Gives an empty array, never null, when neither getOutputStream nor getWriter was called.
		return teeServletOutputStream != null ? teeServletOutputStream.getOutputStreamAsByteArray() : new byte[0];
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = new HashMap<String, String>();
		// A header with several values keeps only the value getHeader returns for it.
		for (String headerName : getHeaderNames()) {
			map.put(headerName, getHeader(headerName));
		}
		return map;
	}

	@Override
	public Long getIoProcessElapsedTimeNanos() {
		// Stays 0 when nothing was ever written.
		return teeServletOutputStream != null ? teeServletOutputStream.getTimerNanos() : 0L;
	}
}
