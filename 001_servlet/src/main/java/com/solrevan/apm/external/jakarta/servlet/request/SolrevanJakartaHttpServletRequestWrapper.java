/*
 * Wraps a Jakarta request, reading its parameter map once in the constructor and timing that read.
 * Every later parameter lookup is answered from the stored map, not from the wrapped request.
 * Headers are copied into a new map on each call. The content methods capture no body: the text is
 * null and the bytes are an empty array.
 */
package com.solrevan.apm.external.jakarta.servlet.request;

import com.solrevan.apm.external.jakarta.servlet.SolrevanServletWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SolrevanJakartaHttpServletRequestWrapper extends HttpServletRequestWrapper implements SolrevanServletWrapper {

    private Long ioProcessElapsedTimeNanos = 0L;
    /**
     * Raw map from parameter name to String[] values, as the servlet API returns it.
     */
    private Map parameterMap;
    
    public SolrevanJakartaHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        // Read the parameters up front and record how long that took
        long startNanoTime = System.nanoTime();
        this.parameterMap = request.getParameterMap();
        this.ioProcessElapsedTimeNanos = System.nanoTime() - startNanoTime;
    }

    @Override
    public String getParameter(String name) {
        String[] value = null;

        if(parameterMap.containsKey(name)){
            value = (String[])parameterMap.get(name);
        }

        // For a name with several values only the first is returned, so a=1&a=2 gives "1".
        return  (value != null) ? value[0] : null;
    }

    @Override
    public Map getParameterMap() {

        // Callers get a read-only view, so they cannot change the stored map.
        return Collections.unmodifiableMap(parameterMap);
    }

    @Override
    public Enumeration getParameterNames() {
        return Collections.enumeration(parameterMap.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        if(parameterMap.containsKey(name)){
            return (String[])parameterMap.get(name);
        } else {
            return null;
        }
    }

    @Override
    public String getContent() throws IOException {
        return null;
    }

    @Override
    public byte[] getContentBytes() throws IOException {
        return new byte[0];
    }

    @Override
    public Map<String, String> getHeaders() {
        // Each header name gets one entry, holding whatever getHeader returns for it, which is the
        // first value when a header repeats.
        Map<String, String> map = new HashMap<String, String>();
        Enumeration e = getHeaderNames();

        while(e.hasMoreElements()) {
            String headerName = (String)e.nextElement();
            map.put(headerName, getHeader(headerName));
        }

        return map;
    }

    @Override
    public Long getIoProcessElapsedTimeNanos() {
        return ioProcessElapsedTimeNanos;
    }
}
