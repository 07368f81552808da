/*
 * Groups several Index declarations on one class, field or method; its value defaults to an empty
 * array, and it is kept at runtime.
 */
package com.sap.sbo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexes {
	Index[] value() default {};
}
