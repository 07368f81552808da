/*
 * Looks up bean property types, getter and setter methods, and declared fields by name, caching
 * the results per class. Property data comes from commons-beanutils PropertyUtils descriptors, and
 * fields come from getDeclaredFields. Each cache is filled for a whole class on its first lookup
 * and is never cleared. Names are stored lower case, so lookups ignore case. Unknown names return
 * null, and a null propertyName in the three property lookups throws NullPointerException.
 */
package com.sap.sbo.common;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 
 * @describe: class属性反射查找(带缓存)
 */
public class ReflectionUtils {

    /**
     * Maps each class to its lower-cased property names and their types; the getter and setter
     * caches below hold the matching Method per name separately.
     */
    private static Map<Class<?>, Map<String, Class<?>>> propertyTypeCache = new ConcurrentHashMap<Class<?>, Map<String, Class<?>>>();

    private static Map<Class<?>, Map<String, Method>> getterCache = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
    private static Map<Class<?>, Map<String, Method>> setterCache = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

    public static Class<?> getPropertyType(Class<?> clazz, String propertyName) {
        initCache(clazz);
        return propertyTypeCache.get(clazz).get(propertyName.toLowerCase());
    }

    public static Method getReadMethod(Class<?> clazz, String propertyName) {
        initCache(clazz, getterCache, MethodType.Read);
        return getterCache.get(clazz).get(propertyName.toLowerCase());
    }

    public static Method getWriteMethod(Class<?> clazz, String propertyName) {
        initCache(clazz, setterCache, MethodType.Write);
        return setterCache.get(clazz).get(propertyName.toLowerCase());
    }

    private static void initCache(Class<?> clazz, Map<Class<?>, Map<String, Method>> cache, MethodType methodType) {
        // The check and the put are separate steps, so threads calling at the same time may each
        // build the map, and the later put replaces the earlier one with an equivalent map.
        if (!cache.containsKey(clazz)) {
            PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(clazz);
            Map<String, Method> methods = new HashMap<String, Method>();
            for (PropertyDescriptor descriptor : descriptors) {
                // Names that differ only in case share a key, and the last descriptor wins. A
                // property lacking the requested accessor stores null, which the public lookup
                // returns as is.
                methods.put(descriptor.getName().toLowerCase(), //
                        (MethodType.Read == methodType ? descriptor.getReadMethod() : descriptor.getWriteMethod()));
            }

            cache.put(clazz, methods);
        }
    }

    private static void initCache(Class<?> clazz) {
        if (!propertyTypeCache.containsKey(clazz)) {
            PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(clazz);
            Map<String, Class<?>> properties = new HashMap<String, Class<?>>();
            for (PropertyDescriptor descriptor : descriptors) {
                properties.put(descriptor.getName().toLowerCase(), descriptor.getPropertyType());
            }

            propertyTypeCache.put(clazz, properties);
        }
    }

    private static Map<Class<?>, Map<String, Field>> clazzFieldCache = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

    /**
     * 为保证效率,仅查找当前类
     * 
     * @param clazz
     * @param propertyName
     * @return
     */
    public static Field getField(Class<?> clazz, String propertyName) {
        if (clazz == null || propertyName == null) {
            return null;
        }
        // Fields whose names differ only in case share one key, and the one later in
        // getDeclaredFields order wins.
        if (!clazzFieldCache.containsKey(clazz)) {
            Map<String, Field> fieldCache = new ConcurrentHashMap<String, Field>();
            for (Field field : clazz.getDeclaredFields()) {
                fieldCache.put(field.getName().toLowerCase(), field);
            }
            clazzFieldCache.put(clazz, fieldCache);
        }
        return clazzFieldCache.get(clazz).get(propertyName.toLowerCase());
    }
}
