/*
 * Logback converter for the trace columns of a log line: it reads trace, request, tenant, user and
 * component values from the event's MDC and joins them with tabs, always producing five columns.
 */
package com.sap.sbo.common.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.commons.lang.StringUtils;

/**
 * 日志格式化用语，用于表示日志跟踪信息（包括租户ID、用户名、请求ID、调用的ID、组件）
 * 
 *
 */
public class LoggerTraceConvert extends ClassicConverter {

    /**跟踪ID**/
    public static final String TRACE_ID = "traceId";
    /**请求ID**/
    public static final String REQUEST_ID = "requestId";
    /**租户ID**/
    public static final String TENANT_ID = "tenantId";
    /**用户名**/
    public static final String USER_NAME = "userName";
    /**组件名**/
    public static final String COMPONENT = "component";

    /*
     * 格式化ILoggingEvent
     */
    @Override
    public String convert(ILoggingEvent event) {
        String traceId = event.getMDCPropertyMap().get(TRACE_ID);
        String requestId = event.getMDCPropertyMap().get(REQUEST_ID);
        String tenantId = event.getMDCPropertyMap().get(TENANT_ID);
        String userName = event.getMDCPropertyMap().get(USER_NAME);
        String component = event.getMDCPropertyMap().get(COMPONENT);
        
        StringBuilder result = new StringBuilder();
        // isNotEmpty treats both null and "" as missing, so either prints the labelled
        // placeholder; whitespace-only values are printed as they are.
        if (StringUtils.isNotEmpty(traceId)) {
        	result.append(traceId);
        } else {
        	result.append("TraceId[]");
        }
        result.append("\t");
        if (StringUtils.isNotEmpty(requestId)) {
        	result.append(requestId);
        } else {
        	result.append("ReqId[]");
        }
        result.append("\t");
        if (StringUtils.isNotEmpty(tenantId)) {
        	result.append(tenantId);
        } else {
        	result.append("TenantId[]");
        }
        result.append("\t");
        // Read from the userName key, but labelled UserCode[] when missing.
        if (StringUtils.isNotEmpty(userName)) {
        	result.append(userName);
        } else {
        	result.append("UserCode[]");
        }
        result.append("\t");
        if (StringUtils.isNotEmpty(component)) {
        	result.append(component);
        } else {
        	result.append("COMPONENT[]");
        }

        // Example: traceId t1 with the other four keys absent gives t1, ReqId[], TenantId[],
        // UserCode[], COMPONENT[], separated by tabs.
        return result.toString();
    }

}
