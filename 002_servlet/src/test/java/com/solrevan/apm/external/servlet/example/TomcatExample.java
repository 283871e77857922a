/*
 * Starts an embedded Tomcat on localhost port 8080 with one root context. A filter on every path
 * wraps both the request and the response before handing them to an echo servlet. The servlet
 * reads the body and the "name" parameter and writes one line back through the wrapped response.
 * Once the chain returns, the filter prints what each wrapper captured: request content, parameter
 * names and headers, response content and headers, and each side's I/O time. main then blocks in
 * await until the server is shut down.
 */
package com.solrevan.apm.external.servlet.example;

import com.solrevan.apm.external.servlet.request.SolrevanHttpServletRequestWrapper;
import com.solrevan.apm.external.servlet.response.SolrevanHttpServletResponseWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the javax wrappers inside embedded Tomcat 7 on localhost:8080, the way an APM filter would:
 * wrap the request and response, pass them down the chain, then print what they captured.
 */
public class TomcatExample {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(8080);
		// Setting the connector's address attribute to localhost binds it to the loopback
		// interface only.
		tomcat.getConnector().setAttribute("address", "localhost");
		Context context = tomcat.addContext("", null);

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("solrevan");
		filterDef.setFilter(new Filter() {
			// Left empty because the filter keeps no state to set up or release.
			public void init(FilterConfig filterConfig) {
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				SolrevanHttpServletRequestWrapper requestWrapper = new SolrevanHttpServletRequestWrapper((HttpServletRequest) request);
				SolrevanHttpServletResponseWrapper responseWrapper = new SolrevanHttpServletResponseWrapper((HttpServletResponse) response);
				// Both wrappers go down the chain in place of the originals, so the servlet's
				// reads and writes pass through them.
				chain.doFilter(requestWrapper, responseWrapper);
				System.out.println("request: content=" + requestWrapper.getContent() + " parameters=" + Collections.list(requestWrapper.getParameterNames())
						+ " headers=" + requestWrapper.getHeaders() + " ioNanos=" + requestWrapper.getIoProcessElapsedTimeNanos());
				// getContent flushes the wrapper's PrintWriter before reading the tee, so the line
				// the servlet wrote with println is included even though nothing else flushed it.
				System.out.println("response: content=" + responseWrapper.getContent() + " headers=" + responseWrapper.getHeaders()
						+ " ioNanos=" + responseWrapper.getIoProcessElapsedTimeNanos());
			}

			public void destroy() {
			}
		});
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("solrevan");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);

		Tomcat.addServlet(context, "echo", new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				String body = request.getReader().lines().collect(Collectors.joining("\n"));
				// This is set before getWriter so that getCharacterEncoding already returns UTF-8
				// when the wrapper builds its writer from it.
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().println("name=" + request.getParameter("name") + " body=" + body);
			}
		});
		context.addServletMapping("/*", "echo");

		tomcat.start();
		tomcat.getServer().await();
	}
}
