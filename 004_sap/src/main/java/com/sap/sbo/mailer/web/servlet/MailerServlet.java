package com.sap.sbo.mailer.web.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

public class MailerServlet extends CXFNonSpringJaxrsServlet {
	private static final long serialVersionUID = 2023924339584158591L;
	public static final ThreadLocal<HttpServletRequest> servletReq = new ThreadLocal<HttpServletRequest>();
	
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}
	
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException ,IOException {
    	// The request is stored before dispatch so that code running inside super.service on this
    	// thread can read it through this static field.
    	servletReq.set((HttpServletRequest) req);
    	try {
    		super.service(req, res);
    	} finally {
    		servletReq.remove();
    	}
    }
}
