/*
 * Stand-in for the Extend annotation of the platform's annotation library, which no registry serves.
 */
package ej.basictool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method as an extension of the class named by {@link #className()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Extend {

	/**
	 * @return the fully qualified name of the extended class.
	 */
	String className();
}
