package com.solrevan.apm.external.servlet.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * Writes go both to the real response stream and to an in-memory copy, so the response body can be
 * read back after it has been sent.
 */
public class TeeServletOutputStream extends ServletOutputStream
{

	/**
	 * Copy of everything written to the response output stream
	 */
	private final ByteArrayOutputStream baosCopy;
	private final ServletResponse servletResponse;
	private Long timerNanos = 0L;
	private Charset charset;


	
	/**
	 * Call to actually create the ServletOutputStream
	 * @param httpServletResponse the current servlet response sent to the client
	 */
  	TeeServletOutputStream (ServletResponse httpServletResponse) throws IOException
  	{
  		servletResponse = httpServletResponse;
  		baosCopy = new ByteArrayOutputStream();
		try {
			// An unknown or null encoding makes forName throw; that is swallowed and the platform
			// default charset is used.
			charset = Charset.forName(httpServletResponse.getCharacterEncoding());
		} catch (Throwable ignored) {
		}
		if (charset == null) {
			charset = Charset.defaultCharset();
		}
  	}
  	
  	/**
  	 * Call to retrieve the current copy of the 
  	 * contents of the output stream as a byte array
  	 * 
  	 * @return the copied contents as a byte array
  	 */
  	public byte[] getOutputStreamAsByteArray() 
  	{
  		return baosCopy.toByteArray();
  	}
  	
  	
  	
  	/**
  	 * This function handles writing the int value to the current servlet output channel object
  	 * 
  	 * @param val the int to be added to the current servlet output channel
  	 * @throws IOException will be thrown if there is a problem adding more to the channel
  	 */
  	public void write (int val) throws IOException 
  	{
		long startNanos = System.nanoTime();
      // getOutputStream is looked up on every write; bytes are copied only when the real write was
      // made, so the copy never holds bytes the client did not get.
      if(servletResponse.getOutputStream() != null) {
        servletResponse.getOutputStream().write(val);
        baosCopy.write(val);
      }
		timerNanos += System.nanoTime() - startNanos;
  	}
  	
  	
  	/**
  	 * This function handles writing the given byte array value to the current servlet output channel object
  	 * 
  	 * @param byteArray the bytes to be added to the current servlet output channel
  	 * @throws IOException will be thrown if there is a problem adding more to the channel
  	 */
	public void write (byte[] byteArray) throws IOException 
	{
		// Delegates to the ranged write so that timing and copying happen in one place.
		if(servletResponse.getOutputStream() == null){
			return;
		}
		this.write(byteArray, 0, byteArray.length);
	}
  	
  	
  	/**
  	 * This function handles writing the given byte array to the current servlet output channel object,
  	 * starting from the given offset and only adding the length number of bytes.
  	 *  
  	 * @param byteArray the bytes to be added to the current servlet output channel
  	 * @param offset the index on where to start in the given byte array
  	 * @param length the number of bytes to be read and added to the output channel
  	 * @throws IOException will be thrown if there is a problem adding more to the channel
  	 */
	public void write (byte[] byteArray, int offset, int length) throws IOException 
	{
		if(servletResponse.getOutputStream() == null){
			return;
		}
		// An empty array skips the write and the timer, but a non-empty array with length 0 still
		// calls through.
		if (byteArray.length > 0) {
			long startNanos = System.nanoTime();
			// The real stream is written first; if that throws, the bytes are not added to the
			// copy.
			servletResponse.getOutputStream().write(byteArray, offset, length);
      baosCopy.write(byteArray, offset, length);
			timerNanos += System.nanoTime() - startNanos;
		}
	}
  	
  	
  	/**
  	 * This function does nothing; the underlying streams are left open.
  	 */
	public void close () throws IOException 
	{
  	}
  	
  	
  	/**
  	 * This function flushes the response output stream and the copy.
  	 * 
  	 * @throws IOException will be thrown if there is a problem flushing the streams
  	 */
	public void flush () throws IOException 
	{
		if(servletResponse.getOutputStream() == null){
			return;
		}
		servletResponse.getOutputStream().flush();
      // Flushing a ByteArrayOutputStream has no effect; only the response flush matters.
      baosCopy.flush();
	}

	/**
	 * The sum of the time spent in writes to the response and the copy, not counting flushes.
	 */
	public Long getTimerNanos() {
		return timerNanos;
	}

}
