/*
 * Builds a URLClassLoader over the given files and scans each directory or JAR for class files
 * that the filter accepts. For each accepted class file, it converts the path into a fully
 * qualified name and loads the class through the same loader. Classes that fail to load are logged
 * and skipped, so one bad class does not stop the scan. close releases the loader and the files it
 * holds open.
 */
package com.bravetor.tool.classextender.helper;

import ej.basictool.annotation.Extend;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtensionClassLoader implements Closeable {

	private static final Logger LOGGER = Logger.getLogger(ExtensionClassLoader.class.getName());

	private final File[] classpath;

	// ensure that we can browse all the classes
	private final URLClassLoader urlClassLoader;

	public ExtensionClassLoader(final File... classpath) {
		// The URLs keep the order of the classpath array, so findClasses scans the entries in that
		// order.
		final URL[] urls = new URL[classpath.length];
		// Include all the classpath
		for (int i = 0; i < classpath.length; i++) {
			try {
				urls[i] = classpath[i].toURI().toURL();
			} catch (final MalformedURLException e) {
				LOGGER.log(Level.SEVERE, "An error occured while instantiating class loader: {0}", e.getMessage());
			}
		}

		// The array is stored as given, and getClasspath returns that same array. Extend's own
		// loader is the parent, so loaded extensions see the same annotation type that the tool
		// uses.
		this.classpath = classpath;

		// Add the "extend" annotation
		this.urlClassLoader = new URLClassLoader(urls, Extend.class.getClassLoader());
	}

	public File[] getClasspath() {
		return this.classpath;
	}

	public Class<?> loadClass(final String fullyQualifiedName) throws ClassNotFoundException {
		LOGGER.log(Level.FINEST, "try to load class: {0}", fullyQualifiedName);
		// URLClassLoader asks its parent first and then searches the classpath URLs;
		// ClassNotFoundException is thrown if neither finds the class.
		final Class<?> loadedClass = this.urlClassLoader.loadClass(fullyQualifiedName);
		LOGGER.log(Level.FINEST, "Class {0} as been succesfully loaded", loadedClass.getName());
		return loadedClass;
	}

	/**
	 * Turns a load failure into null after logging at SEVERE, which lets findClasses skip that
	 * class and carry on.
	 */
	private Class<?> loadClassOrNull(final String fullyQualifiedName) {
		try {
			return loadClass(fullyQualifiedName);
		} catch (final ClassNotFoundException e) {
			LOGGER.severe(e.getMessage());
		}
		return null;
	}

	public List<Class<?>> findClasses(final ExtendClassFilter filter) {
		final List<Class<?>> classes = new ArrayList<>();

		for (final URL url : this.urlClassLoader.getURLs()) {
			// Converting through a URI decodes escaped characters in the path, for example a space
			// written as %20.
			final File file = new File(URI.create(url.toString()));
			final List<File> classFiles = new ArrayList<>();

			if (file.isDirectory()) {
				LOGGER.log(Level.FINEST, "Looking for extensions in directory: {0}", file);
				walkDirectory(file, filter, classFiles);
				final int rootIndex = file.getAbsolutePath().length();

				for (final File classFile : classFiles) {
					// rootIndex is the length of the root path, and the +1 skips the separator.
					// For example, root /cp and file /cp/a/B.class give a/B.class, which becomes
					// a.B once the extension is cut off.
					final String relativePath = classFile.getAbsolutePath().substring(rootIndex + 1);
					final String fqn = relativePath.replace(File.separatorChar, '.').substring(0, relativePath.length() - ".class".length());

					final Class<?> acceptedClass = loadClassOrNull(fqn);
					if (acceptedClass != null) {
						LOGGER.log(Level.FINEST, "Found extension class: {0}", acceptedClass.getCanonicalName());
						classes.add(acceptedClass);
					}
				}
			} else {
				// Any entry that is not a directory is opened as a JAR; an IOException while
				// opening or reading it is logged as a warning and the rest of that JAR is
				// skipped.
				final List<JarEntry> classEntries = new ArrayList<>();

				try (final JarFile jar = new JarFile(file);) {
					LOGGER.log(Level.FINEST, "Looking for extensions in jar: {0}", jar.getName());

					final Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						final JarEntry jarEntry = entries.nextElement();
						if (filter.accept(jar, jarEntry)) {
							LOGGER.log(Level.FINEST, "{0} is an extension", jarEntry.getName());

							final String classFilePath = jarEntry.getName();
							// JAR entry names use '/' on every platform, so a/B.class becomes a.B.
							final String fqn = classFilePath.replace('/', '.').substring(0, classFilePath.length() - ".class".length());

							final Class<?> acceptedClass = loadClassOrNull(fqn);
							if (acceptedClass != null) {
								LOGGER.log(Level.FINEST, "Found extension class: {0}", acceptedClass.getCanonicalName());
								classes.add(acceptedClass);
							}
						} else {
							LOGGER.log(Level.FINEST, "{0} is not an extension", jarEntry.getName());
						}
					}
				} catch (final IOException e) {
					LOGGER.warning(e.getMessage());
				}
			}
		}

		return classes;
	}

	private void walkDirectory(final File file, final FileFilter filter, final Collection<File> filteredFiles) {
		// Only plain files that pass the filter are collected, and directories are walked
		// recursively in listing order.
		if (file.isFile() && filter.accept(file)) {
			filteredFiles.add(file);
		} else if (file.isDirectory()) {
			Arrays.stream(file.listFiles()).forEach(f -> walkDirectory(f, filter, filteredFiles));
		}
	}

	@Override
	public void close() {
		try {
			// Closing releases the JAR files the loader opened; classes that were already loaded
			// remain usable.
			this.urlClassLoader.close();
		} catch (final IOException e) {
			LOGGER.log(Level.WARNING, "An exception occured while closing class loader:", e);
		}
	}

}
