/**
 * Applies the NonNullByDefault annotation to the whole com.bravetor.tool.util package.
 */
@NonNullByDefault
package com.bravetor.tool.util;

import ej.annotation.NonNullByDefault;
