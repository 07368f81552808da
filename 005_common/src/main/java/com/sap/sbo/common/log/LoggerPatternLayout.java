/*
 * Registers the conversion words logTrace, boEntity and logFrw, so pattern tokens such as
 * %logTrace use these converters.
 */
package com.sap.sbo.common.log;

import ch.qos.logback.classic.PatternLayout;

public class LoggerPatternLayout extends PatternLayout{
    static {
    	//调用跟踪信息
        defaultConverterMap.put("logTrace",LoggerTraceConvert.class.getName());
        //业务对象信息
        defaultConverterMap.put("boEntity",LoggerBoEntityConvert.class.getName());
        //日志属性信息
        defaultConverterMap.put("logFrw",LoggerConvert.class.getName());
    }
}
