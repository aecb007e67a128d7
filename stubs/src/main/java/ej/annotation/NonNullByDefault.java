/*
 * Stand-in for the NonNullByDefault annotation of the platform's annotation library, which no registry serves.
 */
package ej.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the unannotated parameters and return values of a package as non-null.
 */
@Target(ElementType.PACKAGE)
public @interface NonNullByDefault {
}
