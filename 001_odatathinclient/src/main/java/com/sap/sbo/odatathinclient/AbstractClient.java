/*
 * Copies the request, trace, tenant, user and component values of the current LoggerContext onto
 * outgoing requests as headers, through the addHeader that a subclass supplies.
 */
package com.sap.sbo.odatathinclient;

import com.sap.sbo.common.log.LoggerContext;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractClient {
	public void setLoggerContext(){
		String requestId = LoggerContext.getRequestId();
		String traceId = LoggerContext.getTraceId();
		String tenantId = LoggerContext.getTenantId();
		String userCode = LoggerContext.getUserCode();
		String component = LoggerContext.getComponent();

		// Null or empty values are skipped, so no blank header is sent.
		if (StringUtils.isNotEmpty(requestId)) {
			addHeader("requestId", requestId);
		}
		if (StringUtils.isNotEmpty(traceId)) {
			addHeader("traceId", traceId);
		}
		if (StringUtils.isNotEmpty(tenantId)) {
			addHeader("tenantId", tenantId);
		}
		if (StringUtils.isNotEmpty(userCode)) {
			// The user code travels under the header name userName, not userCode.
			addHeader("userName", userCode);
		}
		if (StringUtils.isNotEmpty(component)) {
			addHeader("component", component);
		}

	}
	public abstract ODataClientManager addHeader(String key,
			String value);
}
