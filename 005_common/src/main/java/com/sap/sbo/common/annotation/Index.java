/*
 * Describes an index by name and column list, the two required members; it applies to classes,
 * fields and methods and is kept at runtime. Schema, catalog and table default to empty strings,
 * uniqueness defaults to false and the type to CPBTREE.
 */
package com.sap.sbo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
	String name();

	String schema() default "";

	String catalog() default "";

	String table() default "";

	boolean unique() default false;

	String[] columnNames();

	IndexType indexType() default IndexType.CPBTREE;
	
	boolean indexOrder() default true;
}
