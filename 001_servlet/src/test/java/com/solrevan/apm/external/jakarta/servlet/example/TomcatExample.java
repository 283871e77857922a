/*
 * Starts an embedded Tomcat that serves one root context on localhost port 8080. A filter mapped
 * to every path wraps each request in SolrevanJakartaHttpServletRequestWrapper and passes it on to
 * an echo servlet. Once the chain returns, the filter prints the wrapper's content, parameter
 * names, headers and I/O time, which shows what the wrapper recorded while the servlet consumed
 * the request. main then blocks in await until the server is shut down.
 */
package com.solrevan.apm.external.jakarta.servlet.example;

import com.solrevan.apm.external.jakarta.servlet.request.SolrevanJakartaHttpServletRequestWrapper;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Runs the jakarta request wrapper inside embedded Tomcat 10.1 on localhost:8080, the way an APM
 * filter would: wrap the request, pass it down the chain, then print what it captured.
 */
public class TomcatExample {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(8080);
		// Binding the connector's address to localhost keeps the server off every other network
		// interface.
		tomcat.getConnector().setProperty("address", "localhost");
		// The empty path makes this the root context, and the null docBase means no files are
		// served from disk.
		Context context = tomcat.addContext("", null);

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("solrevan");
		// The cast gives the lambda Filter as its target type, so the lambda supplies doFilter.
		filterDef.setFilter((Filter) (request, response, chain) -> {
			SolrevanJakartaHttpServletRequestWrapper requestWrapper = new SolrevanJakartaHttpServletRequestWrapper((HttpServletRequest) request);
			chain.doFilter(requestWrapper, response);
			// This runs only after chain.doFilter returns, so the servlet has already read the
			// body and parameters; the response is not wrapped here, so only request data is
			// printed.
			System.out.println("request: content=" + requestWrapper.getContent() + " parameters=" + Collections.list(requestWrapper.getParameterNames())
					+ " headers=" + requestWrapper.getHeaders() + " ioNanos=" + requestWrapper.getIoProcessElapsedTimeNanos());
		});
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("solrevan");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);

		Tomcat.addServlet(context, "echo", new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Joining the reader's lines with "\n" drops any trailing newline from the echoed
				// body.
				String body = request.getReader().lines().collect(Collectors.joining("\n"));
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().println("name=" + request.getParameter("name") + " body=" + body);
			}
		});
		context.addServletMappingDecoded("/*", "echo");

		tomcat.start();
		tomcat.getServer().await();
	}
}
