package com.sap.sbo.common.log;

import java.util.Map;

/**
 * logger接口，用于记录日志
 * 
 *
 */
public interface Logger {
    /**
     * 记录debug日志，使用(Object... argArray)可变参数
     * 
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void debug(String format, Object... argArray);
    /**
     * 记录debug日志，使用参数t
     * 
     * @param msg 日志内容
     * @param t 异常
     */
    void debug(String msg, Throwable t);
    /**
     * 记录debug日志
     * 
     * @param bizObjValues 业务对象相关信息
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void debug(Map<String, String> bizObjValues, String format, Object... argArray);
    
    /**
     * 判断是否允许记录debug日志信息
     * 
     * @return 允许则返回true
     */
    boolean isDebugEnabled();

    /**
     * 记录info日志信息
     * 
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void info(String format, Object... argArray);
    /**
     * 记录info日志信息
     * 
     * @param msg 日志内容
     * @param t 异常
     */
    void info(String msg, Throwable t);
    
    /**
     * 记录info日志信息
     * 
     * @param bizObjValues 业务对象信息
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void info(Map<String, String> bizObjValues, String format, Object... argArray);
    
    /**
     * 判断是否允许记录info日志信息
     * 
     * @return 允许则返回true
     */
    boolean isInfoEnabled();

    /**
     * 记录warn日志信息
     * 
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void warn(String format, Object... argArray);
    
    /**
     * 记录warn日志信息
     * 
     * @param msg 日志内容
     * @param t 异常
     */
    void warn(String msg, Throwable t);
    
    /**
     * 记录warn日志信息
     * 
     * @param bizObjValues 业务对象信息
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void warn(Map<String, String> bizObjValues, String format, Object... argArray);
    
    /**
     * 判断是否允许记录warn日志信息
     * 
     * @return 允许则返回true
     */
    boolean isWarnEnabled();

    /**
     * 记录error日志信息
     * 
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void error(String format, Object... argArray);
    
    /**
     * 记录error日志信息
     * 
     * @param msg 日志内容
     * @param t 异常
     */
    void error(String msg, Throwable t);
    
    /**
     * 记录error日志信息
     * 
     * @param bizObjValues 业务对象信息
     * @param format 日志内容
     * @param argArray 可变参数
     */
    void error(Map<String, String> bizObjValues, String format, Object... argArray);
    
    /**
     * 判断是否允许记录error日志信息
     * 
     * @return 允许则返回true
     */
    boolean isErrorEnabled();
}
