/*
 * Chooses whether ReflectionUtils caches a property's getter or its setter.
 */
package com.sap.sbo.common;

enum MethodType {
    Read, Write
}
