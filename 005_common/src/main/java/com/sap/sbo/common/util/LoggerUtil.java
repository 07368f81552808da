/*
 * Sets and clears the same MDC keys and LoggerContext fields that the servlet filter manages, but
 * from explicit arguments, with a freshly generated request id on every call. MDC receives
 * labelled strings, so a null argument shows up as TraceId[null] and the like. Pair each
 * setLoggerContext with a later clearLoggerContext on the same thread so no identifiers linger.
 */
package com.sap.sbo.common.util;

import com.sap.sbo.common.log.LoggerContext;

import java.util.UUID;

import org.slf4j.MDC;

public final class LoggerUtil {
	public static void setLoggerContext(String traceId, String tenantId, String userCode, String component) {
		String requestId = UUID.randomUUID().toString();
		MDC.put("requestId", "ReqId[" + requestId + "]");
		MDC.put("traceId", "TraceId[" + traceId + "]");
		MDC.put("tenantId", "TenantId[" + tenantId + "]");
		MDC.put("userName", "UserCode[" + userCode + "]");
		MDC.put("component", "Component[" + component + "]");
		
		LoggerContext.initialize();
		
		LoggerContext.setRequestId(requestId);
		LoggerContext.setTraceId(traceId);
		LoggerContext.setTenantId(tenantId);
		LoggerContext.setUserCode(userCode);
		LoggerContext.setComponent(component);
	}

	public static void clearLoggerContext() {
		MDC.remove("requestId");
		MDC.remove("traceId");
		MDC.remove("tenantId");
		MDC.remove("userName");
		MDC.remove("component");
		LoggerContext.clear();
	}
}
