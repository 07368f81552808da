package com.sap.sbo.alert.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

/**
 * Servlet for the alert JAX-RS endpoints that also keeps the request being served in a static
 * field, one per serving thread.
 */
public class AlertServlet extends CXFNonSpringJaxrsServlet {

	private static final long serialVersionUID = 5816878632058149775L;
	public static final ThreadLocal<HttpServletRequest> servletReq = new ThreadLocal<HttpServletRequest>();

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Each thread sees the request it is serving, until service() returns.
		servletReq.set((HttpServletRequest) req);
		try {
			super.service(req, res);
		} finally {
			servletReq.remove();
		}
	}
}
