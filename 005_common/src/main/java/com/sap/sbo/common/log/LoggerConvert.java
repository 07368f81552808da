/*
 * Logback converter that renders five classification columns (component, user, technical, area,
 * customized value) from MDC entries. LoggerImpl fills these keys only around its map-based log
 * calls, so for other events the keys are usually absent and each column falls back to its enum's
 * default value. The output layout does not change between the two cases.
 */
package com.sap.sbo.common.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.sap.sbo.common.log.consts.LoggerAreaType;
import com.sap.sbo.common.log.consts.LoggerComponentType;
import com.sap.sbo.common.log.consts.LoggerCustomizedValue;
import com.sap.sbo.common.log.consts.LoggerTecType;
import com.sap.sbo.common.log.consts.LoggerUserType;

/**
 * 日志格式化用语，用于表示统一管理日志属性信息
 * 
 *
 */
public class LoggerConvert extends ClassicConverter {
    /**用于获取组件名称**/
    public static final String COMPONENT_TYPE = "componentType";
    /**用于获取用户类别**/
    public static final String USER_TYPE = "userType";
    /**用于获取技术类别**/
    public static final String TEC_TYPE = "tecType";
    /**用于获取区域类别**/
    public static final String AREA_TYPE = "areaType";
    /**用于获取用户定义的值**/
    public static final String CUSTOMIZED_VALUE = "customizedValue";

    /*
     * 格式化ILoggingEvent
     */
    @Override
    public String convert(ILoggingEvent event) {
        
        String componentType = event.getMDCPropertyMap().get(COMPONENT_TYPE);
        String userType = event.getMDCPropertyMap().get(USER_TYPE);
        String tecType = event.getMDCPropertyMap().get(TEC_TYPE);
        String areaType = event.getMDCPropertyMap().get(AREA_TYPE);
        String customizedValue = event.getMDCPropertyMap().get(CUSTOMIZED_VALUE);
        
        // Only null triggers a default; an empty string found in the MDC is printed as an empty
        // column.
        if(componentType == null) componentType = LoggerComponentType.getDefaultValue().getValue();
        if(userType == null) userType = LoggerUserType.getDefaultValue().getValue();
        if(tecType == null) tecType = LoggerTecType.getDefaultValue().getValue();
        if(areaType == null) areaType = LoggerAreaType.getDefaultValue().getValue();
        if(customizedValue == null) customizedValue = LoggerCustomizedValue.getDefaultValue().getValue();
        
        // Fields always come out in the same order with four tab separators; e.g. component SFA
        // with all others missing gives SFA followed by the four defaults, tab-separated.
        StringBuilder result = new StringBuilder();
        
        result.append(componentType);
        result.append("\t");
        result.append(userType);
        result.append("\t");
        result.append(tecType);
        result.append("\t");
        result.append(areaType);
        result.append("\t");
        result.append(customizedValue);
        
        return result.toString();
    }

}
