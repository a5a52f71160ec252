package com.dordania.database.tables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table constant as a column; SqlBuilder reads it when it creates the table. Several
 * primary key columns in one table form a composite key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	enum Type {
		INTEGER, TEXT, BLOB
	}

	Type type();

	boolean isPrimaryKey() default false;

	boolean notnull() default false;

	boolean unique() default false;
}
