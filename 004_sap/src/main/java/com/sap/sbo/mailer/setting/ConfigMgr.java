/*
 * Declares a per-class settings store with read, write and cache-clearing operations.
 */
package com.sap.sbo.mailer.setting;

public interface ConfigMgr {
    <T> T getSettings(Class<T> cls);
    <T> void setSettings(T inst, Class<T> cls);
    void clearCache();
    <T> void clearCache(Class<T> cls);
}
