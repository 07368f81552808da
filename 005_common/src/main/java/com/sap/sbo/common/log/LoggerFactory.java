package com.sap.sbo.common.log;

import com.sap.sbo.common.log.consts.LoggerComponentType;
import com.sap.sbo.common.log.consts.LoggerTecType;

/**
 * 创建logger的类
 * 
 *
 */
public class LoggerFactory {

	/**
	 * 根据对象的Class样式创建logger
	 * 
	 * @param clazz 对象的Class
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final Class<?> clazz) {
        // Each call returns a new wrapper, so types set on one logger never affect another.
        // Component and technical types keep their defaults here.
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(clazz));
        return logger;
    }

	/**
	 * 根据所传参数创建Logger
	 * 
	 * @param name 要创建的logger名称
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final String name) {
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(name));
        return logger;
    }

	/**
	 * 根据传入参数创建logger
	 * 
	 * @param clazz 对象的Class
	 * @param compType 组件类型
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final Class<?> clazz, LoggerComponentType compType) {
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(clazz));
        // A null type falls back to the default, so the wrapper never holds a null component type.
        // beforeLogAction depends on this, since it calls getValue() on it.
        logger.setComponentType(compType == null ? LoggerComponentType.getDefaultValue():compType);
        return logger;
    }

	/**
	 * 根据传入参数创建logger
	 * 
	 * @param name 要创建的logger名
	 * @param compType 组件类型
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final String name, LoggerComponentType compType) {
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(name));
        logger.setComponentType(compType == null ? LoggerComponentType.getDefaultValue():compType);
        return logger;
    }

	/**
	 * 根据传入参数创建logger
	 * 
	 * @param name 要创建的logger名
	 * @param compType 组件类型
	 * @param tecType 技术类型
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final String name, LoggerComponentType compType, LoggerTecType tecType) {
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(name));
        logger.setComponentType(compType == null ? LoggerComponentType.getDefaultValue():compType);
        // Same null fallback, applied to the technical type.
        logger.setTecType(tecType == null ? LoggerTecType.getDefaultValue():tecType);
        return logger;
    }

	/**
	 * 根据传入参数创建logger
	 * 
	 * @param clazz 对象的Class
	 * @param compType 组件类型
	 * @param tecType 技术类型
	 * @return 创建的Logger
	 */
	public static final Logger getLogger(final Class<?> clazz, LoggerComponentType compType, LoggerTecType tecType) {
        LoggerImpl logger = new LoggerImpl();
        logger.setLogger(org.slf4j.LoggerFactory.getLogger(clazz));
        logger.setComponentType(compType == null ? LoggerComponentType.getDefaultValue():compType);
        logger.setTecType(tecType == null ? LoggerTecType.getDefaultValue():tecType);
        return logger;
    }
}
