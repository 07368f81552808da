/*
 * Servlet filter that redirects requests to an SLD address read from the local machine
 * configuration. init parses the configuration through getB1LocalMachineParser and stores the
 * address in a static field. doFilter then compares each request's server name with that address.
 */
package com.sap.sbo.workflow;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SLDURLSwitchFilter implements Filter  {

	private static B1LocalMachineParser configPaser;
	/**
	 * Set by init; while it is null, doFilter passes every request through unchanged.
	 */
	public static String SLDURL ;
    private static String configFile; 
    
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		B1LocalMachineParser parser= getB1LocalMachineParser();
		try {
			SLDURL=parser.getSLDAddress();
		}catch(Exception e) {
			throw new RuntimeException("retrieve SLD information failed.");
		}
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        
        String url=httpRequest.getRequestURI();
        // Requests that reached this server under a host name other than the SLD one are sent to the SLD address
        if(SLDURL!=null && SLDURL.indexOf(httpRequest.getServerName())==-1) {
        	// Only the path from getRequestURI is appended, so a request for /app/x?y=1 is sent to
        	// SLDURL followed by /app/x.
        	httpResponse.sendRedirect(SLDURL + url);
        	return;
        }
        chain.doFilter(request, response);

	}

	@Override
	public void destroy() {
	}

private static final Lock lock = new ReentrantLock();
	
	public static void doInit() {
		try {
			// The lock makes concurrent callers parse one at a time, and configPaser is assigned
			// only after doParse returns without error.
			lock.lock();
			B1LocalMachineParser reader = new B1LocalMachineParser();
			// When configFile is null, setConfigFile is not called before parsing.
			if(configFile!=null) reader.setConfigFile(configFile);
			reader.doParse();
			configPaser=reader;
		} catch(Exception ex) {
			// Any parse failure becomes an unchecked exception that carries the cause's message.
			throw new RuntimeException("Error on parsing b1-local-machine.xml: "+ ex.getMessage());
		} finally {
			lock.unlock();
		}
	}
	
	public static B1LocalMachineParser getB1LocalMachineParser() {
		// Parsing runs on first use, and later calls return the cached parser.
		if (null == configPaser) {
			doInit();
		}
		return configPaser;
	}
}
