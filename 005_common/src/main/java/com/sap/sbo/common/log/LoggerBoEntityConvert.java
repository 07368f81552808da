/*
 * Logback converter that renders the business-object columns of a log line from three MDC keys,
 * which LoggerImpl puts before and removes after its map-based log calls.
 */
package com.sap.sbo.common.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 日志格式化用语，用于表示业务对象相关信息
 * 
 *
 */
public class LoggerBoEntityConvert extends ClassicConverter {
    private static final String BO_ENTITY_ID_DESC="";     //业务对象ID
    private static final String BO_ENTITY_TYPE_DESC="";    //业务对象类型
    private static final String BO_HASH_CODE_DESC="";     //业务对象的HashCode

    /**用于获取业务对象ID*/
    public static final String BO_ENTITY_ID = "boEntityId";
    /**用于获取业务对象类型*/
    public static final String BO_ENTITY_TYPE = "boEntityType";
    /**用于获取业务对象HashCode*/
    public static final String BO_HASH_CODE = "boHashCode";
    /**日志格式化中为空的字段使用*/
    public static final String EMPTY_BO_ENTITY = "";

    /*
     * 格式化ILoggingEvent
     */
    @Override
    public String convert(ILoggingEvent event) {
        String boEntityId = event.getMDCPropertyMap().get(BO_ENTITY_ID);
        String boEntityType = event.getMDCPropertyMap().get(BO_ENTITY_TYPE);
        String boHashCode = event.getMDCPropertyMap().get(BO_HASH_CODE);
        
        StringBuilder sb = new StringBuilder(EMPTY_BO_ENTITY);
        
        // All three keys must be present; if any one is missing, the whole group takes the empty
        // form, so a partial set is never printed.
        if(boEntityId != null && boEntityType != null && boHashCode != null) {

            // Each value is preceded by its descriptor prefix; e.g. id 42, type Order, hash 7 come
            // out as three values separated by two tabs.
            sb.append(BO_ENTITY_ID_DESC);
            sb.append(boEntityId);
            sb.append("\t");

            sb.append(BO_ENTITY_TYPE_DESC);
            sb.append(boEntityType);
            sb.append("\t");

            sb.append(BO_HASH_CODE_DESC);
            sb.append(boHashCode);
        } else {
            // Two tabs give the same column count as the filled branch, so tab-split readers stay
            // aligned.
            sb.append("\t");
            sb.append("\t");
        }
        
        return sb.toString();
    }

}
