/*
 * Decides whether a class file, either on disk or inside a JAR, declares a static method annotated
 * with Extend. It reads the class name from the file's bytes, then looks that name up in its own
 * class pool built from the given classpath. A class is accepted only if the pool can find it
 * there. Any read or lookup failure is logged at FINEST and results in rejection.
 */
package com.bravetor.tool.classextender.helper;

import ej.basictool.annotation.Extend;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;

public class ExtendClassFilter implements FileFilter {

	private static final Logger LOGGER = Logger.getLogger(ExtendClassFilter.class.getName());

	private final ClassPoolHelper classPool;

	public ExtendClassFilter(final File... classpath) {
		this.classPool = new ClassPoolHelper(classpath);
	}

	@Override
	public boolean accept(final File file) {
		// Directories and non-class files are rejected before any stream is opened.
		if (!file.getAbsolutePath().endsWith(".class")) {
			return false;
		}

		try {
			// The stream is closed by the try-with-resources in getNameFromFile.
			return containsExtensionMethod(new FileInputStream(file));
		} catch (final FileNotFoundException e) {
			LOGGER.finest(e.getMessage());
			return false;
		}
	}

	public boolean accept(final JarFile jarFile, final JarEntry jarEntry) {
		if (!jarEntry.getName().endsWith(".class")) {
			return false;
		}

		try {
			return containsExtensionMethod(jarFile.getInputStream(jarEntry));
		} catch (final IOException e) {
			LOGGER.finest(e.getMessage());
			return false;
		}
	}

	/**
	 * Inspects the pool's copy of the named class, not the bytes in the stream; if the class
	 * cannot be found, false is returned.
	 */
	private boolean containsExtensionMethod(final InputStream classInputStream) {
		final String className = getNameFromFile(classInputStream);

		try {
			final CtClass clazz = this.classPool.getClass(className);
			// getDeclaredMethods skips inherited methods, and the loop returns at the first method
			// that is both static and annotated.
			for (final CtMethod ctMethod : clazz.getDeclaredMethods()) {
				final boolean isStatic = MethodHelper.hasStaticModifier(ctMethod.getModifiers());
				final boolean hasExtendAnnotation = ctMethod.hasAnnotation(Extend.class);

				LOGGER.log(Level.FINEST, "Analyzing method {0} from {1}: static={2} extend={3}",
						new Object[]{ctMethod.getName(), clazz.getName(), isStatic, hasExtendAnnotation});

				if (isStatic && hasExtendAnnotation) {
					return true;
				}
			}
		} catch (final ClassNotFoundException e) {
			LOGGER.finest(e.getMessage());
		}

		return false;
	}

	private String getNameFromFile(final InputStream classInputStream) {
		try (DataInputStream is = new DataInputStream(classInputStream)) {
			// Parses the class bytes to get the dotted class name; any parse error is logged and
			// returns null.
			return new ClassFile(is).getName();
		} catch (final Exception e) {
			LOGGER.finest(e.getMessage());
			return null;
		}
	}

}
