/*
 * Adapts an SLF4J logger to the project's Logger interface. Plain overloads forward directly. The
 * overloads taking a business-object map, when the map is non-null and the level is enabled, copy
 * three map entries plus this instance's five classification values into the thread's MDC, log,
 * then remove all eight keys. LoggerBoEntityConvert and LoggerConvert read exactly those keys
 * while the layout formats the event, so the MDC must be filled before the SLF4J call.
 * LoggerFactory builds instances, injects the delegate and may set component and technical types.
 */
package com.sap.sbo.common.log;

import com.sap.sbo.common.log.consts.LoggerAreaType;
import com.sap.sbo.common.log.consts.LoggerComponentType;
import com.sap.sbo.common.log.consts.LoggerCustomizedValue;
import com.sap.sbo.common.log.consts.LoggerTecType;
import com.sap.sbo.common.log.consts.LoggerUserType;

import java.util.Map;

import org.slf4j.MDC;

class LoggerImpl implements Logger {
    /**
     * Delegate; while null, getLogger substitutes one named after this class.
     */
    private org.slf4j.Logger plogger = null;
    /**
     * Classification values start at each enum's default; beforeLogAction calls getValue on each
     * of them, so they must stay non-null.
     */
    private LoggerComponentType componentType = LoggerComponentType.getDefaultValue();
    private LoggerTecType tecType = LoggerTecType.getDefaultValue();
    private LoggerUserType userType = LoggerUserType.getDefaultValue();
    private LoggerAreaType areaType = LoggerAreaType.getDefaultValue();
    private LoggerCustomizedValue customizedValue = LoggerCustomizedValue.getDefaultValue();
    
    public LoggerImpl(){
        
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#debug(java.lang.String, java.lang.Object)
     */
    @Override
    public void debug(String format, Object... argArray){
        getLogger().debug(format, argArray);
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#debug(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void debug(String msg, Throwable t){
        getLogger().debug(msg, t);
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#debug(java.util.Map, java.lang.String, java.lang.Object)
     */
    @Override
    public void debug(Map<String,String> bizObjValues, String format, Object... argArray) {
        // With no map, this behaves like the plain overload and adds no MDC entries, so the
        // business-object and classification columns show their fallbacks.
        if(bizObjValues == null) {
            getLogger().debug(format, argArray);
        } else {
            // The level check limits MDC writes to messages that will be written; when the level
            // is off, all eight puts and removes are skipped.
            if(getLogger().isDebugEnabled()){
                // Order matters: the MDC must hold the values while SLF4J formats the event, and
                // it is cleaned right after so the values do not carry into later lines on this
                // thread.
                beforeLogAction(bizObjValues);
                getLogger().debug(format, argArray);
                afterLogAction();
            }
        }
       
    }

    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#info(java.lang.String, java.lang.Object)
     */
    @Override
    public void info(String format, Object... argArray) {
        getLogger().info(format, argArray);
        
    }

    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#info(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void info(String msg, Throwable t) {
        getLogger().info(msg, t);
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#info(java.util.Map, java.lang.String, java.lang.Object)
     */
    @Override
    public void info(Map<String,String> bizObjValues, String format, Object... argArray) {
        if(bizObjValues == null) {
            getLogger().info(format, argArray);
        } else {
            // Same put, log, remove sequence as the debug overload, gated on the info level.
            if(getLogger().isInfoEnabled()){
                beforeLogAction(bizObjValues);
                getLogger().info(format, argArray);
                afterLogAction();
            }
        }
        
    }

    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#warn(java.lang.String, java.lang.Object)
     */
    @Override
    public void warn(String format, Object... argArray) {
        getLogger().warn(format, argArray);
    }

    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#warn(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void warn(String msg, Throwable t) {
        getLogger().warn(msg, t);
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#warn(java.util.Map, java.lang.String, java.lang.Object)
     */
    @Override
    public void warn(Map<String,String> bizObjValues, String format, Object... argArray) {
        if(bizObjValues == null){
            getLogger().warn(format, argArray);
        } else {
            // Same sequence, gated on the warn level.
            if(getLogger().isWarnEnabled()){
                beforeLogAction(bizObjValues);
                getLogger().warn(format, argArray);
                afterLogAction();
            }
        }
       
    }

    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#error(java.lang.String, java.lang.Object)
     */
    @Override
    public void error(String format, Object... argArray) {
        getLogger().error(format, argArray);
        
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#error(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void error(String msg, Throwable t) {
        getLogger().error(msg, t);
    }
    
    /* (non-Javadoc)
     * @see com.sap.sbo.common.log.Logger#error(java.util.Map, java.lang.String, java.lang.Object)
     */
    @Override
    public void error(Map<String,String> bizObjValues, String format, Object... argArray) {
        if(bizObjValues == null) {
            getLogger().error(format, argArray);
        } else {
            // Same sequence, gated on the error level.
            if(getLogger().isErrorEnabled()){
                beforeLogAction(bizObjValues);
                getLogger().error(format, argArray);
                afterLogAction();
            }
        }
        
    }

    /**
     * 在进行实际日志记录前，设置logger
     * 
     * @param bizObjValues 业务相关信息
     */
    private void beforeLogAction(Map<String,String> bizObjValues){
        // The map is read by the LoggerBoEntityConvert key names; the converter prints id, type
        // and hash only when all three come back non-null.
        MDC.put(LoggerBoEntityConvert.BO_ENTITY_ID, bizObjValues.get(LoggerBoEntityConvert.BO_ENTITY_ID));
        MDC.put(LoggerBoEntityConvert.BO_ENTITY_TYPE, bizObjValues.get(LoggerBoEntityConvert.BO_ENTITY_TYPE));
        MDC.put(LoggerBoEntityConvert.BO_HASH_CODE, bizObjValues.get(LoggerBoEntityConvert.BO_HASH_CODE));
        // Classification values come from this instance, not the map, so every map-based line from
        // one logger carries the same five values.
        MDC.put(LoggerConvert.COMPONENT_TYPE, componentType.getValue());
        MDC.put(LoggerConvert.TEC_TYPE, tecType.getValue());
        MDC.put(LoggerConvert.USER_TYPE, userType.getValue());
        MDC.put(LoggerConvert.AREA_TYPE, areaType.getValue());
        MDC.put(LoggerConvert.CUSTOMIZED_VALUE, customizedValue.getValue());
    }
    
    /**
     * 记录日志后，清除设置logger用于存储的MDC
     */
    private void afterLogAction(){
        // Removes the keys unconditionally, so a value another caller had put under any of these
        // eight keys on this thread is gone after the call too.
        MDC.remove(LoggerBoEntityConvert.BO_ENTITY_ID);
        MDC.remove(LoggerBoEntityConvert.BO_ENTITY_TYPE);
        MDC.remove(LoggerBoEntityConvert.BO_HASH_CODE);
        MDC.remove(LoggerConvert.COMPONENT_TYPE);
        MDC.remove(LoggerConvert.TEC_TYPE);
        MDC.remove(LoggerConvert.USER_TYPE);
        MDC.remove(LoggerConvert.AREA_TYPE);
        MDC.remove(LoggerConvert.CUSTOMIZED_VALUE);
    }
    
    /**
     * 获取Logger实例
     * @return 获取到的logger
     */
    private org.slf4j.Logger getLogger(){
        // Lazy fallback so that an instance created without setLogger still logs, under this
        // class's name instead of the caller's.
        if(plogger == null){
            plogger = org.slf4j.LoggerFactory.getLogger(LoggerImpl.class);
        } 
        return plogger;
    }

    /**
     * 设置Logger
     * @param lg 要设置的Logger
     */
    void setLogger(org.slf4j.Logger lg) {
        // LoggerFactory calls this, and optionally setComponentType and setTecType, right after
        // construction; later changes apply from the next map-based call, because beforeLogAction
        // reads the fields each time.
        this.plogger = lg;
    }

    /**
     * 设置组件类型
     * @param componentType 组件类型
     */
    void setComponentType(LoggerComponentType componentType) {
        this.componentType = componentType;
    }

    /**
     * 设置TEC type
     * @param tecType TEC type
     */
    void setTecType(LoggerTecType tecType) {
        this.tecType = tecType;
    }
    
    /**
     * 设置用户类型
     * @param userType 用户类型
     */
    void setUserType(LoggerUserType userType){
    	this.userType = userType;
    }

    /**
     * 设置区域类型
     * @param areaType 区域类型
     */
    void setAreaType(LoggerAreaType areaType){
    	this.areaType = areaType;
    }
    
    /**
     * 设置自定义日志信息
     * @param customizedValue 自定义日志信息
     */
    void setCustomizedValue(LoggerCustomizedValue customizedValue){
    	this.customizedValue = customizedValue;
    }
    
    /**
     * 是否启用debug日志
     * @return 启用则返回true
     */
    public boolean isDebugEnabled(){
    	// Level queries go to the wrapped logger, so callers can skip costly argument building
    	// when the level is off.
    	return getLogger().isDebugEnabled();
    }
    
    /**
     * 是否启用info日志
     * @return 启用则返回true
     */
    public boolean isInfoEnabled(){
    	return getLogger().isInfoEnabled();
    }
    
    /**
     * 是否启用warn日志
     * @return 启用则返回true
     */
    public boolean isWarnEnabled(){
    	return getLogger().isWarnEnabled();
    }

    /**
     * 是否启用error日志
     * @return 启用则返回true
     */
    public boolean isErrorEnabled(){
    	return getLogger().isErrorEnabled();
    }
    
}
