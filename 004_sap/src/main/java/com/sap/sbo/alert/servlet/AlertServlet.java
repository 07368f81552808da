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
 * field.
 */
public class AlertServlet extends CXFNonSpringJaxrsServlet {

	private static final long serialVersionUID = 5816878632058149775L;
	public static HttpServletRequest servletReq;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Every call overwrites this one static field, so it holds whichever request entered
		// service() most recently.
		servletReq = (HttpServletRequest) req;
		super.service(req, res);
	}
}
