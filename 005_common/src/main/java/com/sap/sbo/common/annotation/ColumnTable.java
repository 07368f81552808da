/*
 * Runtime-retained class annotation with a single optional flag that defaults to true, readable
 * through reflection.
 */
package com.sap.sbo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnTable {
	
	boolean optional() default true;
}
