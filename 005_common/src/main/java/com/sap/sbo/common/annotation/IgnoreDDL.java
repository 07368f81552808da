/*
 * Member-less class annotation, kept at runtime so code can test for its presence by reflection.
 */
package com.sap.sbo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreDDL {
	
}
