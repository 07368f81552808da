/*
 * Fills the SLF4J MDC and the LoggerContext with request, trace, tenant, user and component
 * identifiers for each HTTP request, then clears both once the rest of the filter chain returns.
 * Each identifier is read from a request header of the same name when present. Otherwise trace,
 * tenant, user and component fall back to HTTP session attributes, and the request and trace ids
 * are generated as random UUIDs. MDC values are wrapped in labels such as ReqId[...], while
 * LoggerContext receives the bare values, and only for fields it does not hold yet.
 */
package com.sap.sbo.common.servlet.filter;

import com.sap.sbo.common.log.LoggerContext;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

public class LoggerFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		
		LoggerContext.initialize();
		String requestId = null;
		if (request.getHeader("requestId") != null)
			requestId = request.getHeader("requestId");
		else
			requestId = UUID.randomUUID().toString();
		MDC.put("requestId", "ReqId[" + requestId + "]");

		String traceId = null;
		if (request.getHeader("traceId") != null) {
			traceId = request.getHeader("traceId");
			MDC.put("traceId", "TraceId[" + traceId + "]");
		} else {
			// Without a trace header, one trace id is kept per session: the first request creates
			// and stores it, and later requests reuse it; getSession() creates a session if none
			// exists.
			if (request.getSession().getAttribute(
					"LOGGER_TRACE_ID") == null) {
				traceId = UUID.randomUUID().toString();
				request.getSession().setAttribute(
						"LOGGER_TRACE_ID", traceId);
				MDC.put("traceId", "TraceId[" + traceId + "]");

				// Clear old business context.
				MDC.remove("tenantId");
				// These removals happen before the tenant and user lookups below, so a request
				// that starts a new session trace can only get those values from headers.
				request.getSession().removeAttribute("$LOGGER_TENANT_ID$");
				MDC.remove("userName");
				request.getSession().removeAttribute("$LOGGER_USER_NAME$");

			} else {
				traceId = (String) request.getSession().getAttribute(
						"LOGGER_TRACE_ID");
				MDC.put("traceId", "TraceId[" + traceId + "]");
			}
		}

		String tenantId = null;
		if (request.getHeader("tenantId") != null) {
			tenantId = request.getHeader("tenantId");
			MDC.put("tenantId", "TenantId[" + tenantId + "]");
		} else {
			if (request.getSession().getAttribute("$LOGGER_TENANT_ID$") != null) {
				tenantId = (String) request.getSession().getAttribute(
						"$LOGGER_TENANT_ID$");
				MDC.put("tenantId", "TenantId[" + tenantId + "]");
			}
		}

		String userName = null;
		if (request.getHeader("userName") != null) {
			userName = request.getHeader("userName");
			MDC.put("userName", "UserCode[" + userName + "]");
		} else {
			if (request.getSession().getAttribute("$LOGGER_USER_NAME$") != null) {
				userName = (String) request.getSession().getAttribute(
						"$LOGGER_USER_NAME$");
				MDC.put("userName", "UserCode[" + userName + "]");
			}
		}

		String component = null;
		if (request.getHeader("component") != null) {
			component = request.getHeader("component");
			MDC.put("component", "Component[" + component + "]");
		} else {
			if (request.getSession().getAttribute("$LOGGER_COMPONENT$") != null) {
				component = (String) request.getSession().getAttribute(
						"$LOGGER_COMPONENT$");
				MDC.put("component", "Component[" + component + "]");
			}
		}

		// Empty header values still reach the MDC above, but isNotEmpty keeps them out of
		// LoggerContext, and a value LoggerContext already holds is never overwritten here.
		if (LoggerContext.getRequestId() == null
				&& StringUtils.isNotEmpty(requestId)) {
			LoggerContext.setRequestId(requestId);
		}

		if (LoggerContext.getTraceId() == null
				&& StringUtils.isNotEmpty(traceId)) {
			LoggerContext.setTraceId(traceId);
		}

		if (LoggerContext.getTenantId() == null
				&& StringUtils.isNotEmpty(tenantId)) {
			LoggerContext.setTenantId(tenantId);
		}

		if (LoggerContext.getUserCode() == null
				&& StringUtils.isNotEmpty(userName)) {
			LoggerContext.setUserCode(userName);
		}

		if (LoggerContext.getComponent() == null
				&& StringUtils.isNotEmpty(component)) {
			LoggerContext.setComponent(component);
		}

		// The finally block runs even when the chain throws, so these thread-bound keys do not
		// carry over to the next request served by the same thread.
		try {
			filterChain.doFilter(request, response);
		} finally {
			// Must to clear MDC after HTTP API is executed
			MDC.remove("requestId");
			MDC.remove("traceId");
			MDC.remove("tenantId");
			MDC.remove("userName");
			MDC.remove("component");

			LoggerContext.clear();
		}
	}
}
