/*
 * Wraps a Javassist ClassPool built from a list of files plus the location of the Extend
 * annotation, and reports failed lookups as ClassNotFoundException. Whether the pool also searches
 * the JVM's default path is decided by ClassExtender's static flag, read once when the pool is
 * built. On close, the pool drops the application entries it inserted.
 */
package com.bravetor.tool.classextender.helper;

import com.bravetor.tool.classextender.ClassExtender;

import ej.basictool.annotation.Extend;

import java.io.Closeable;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class ClassPoolHelper implements Closeable {

	/*
	 * Configures the ClassPool to not keep the file descriptors open for the JARs.
	 */
	static {
		// The flag is static on ClassPool, so it affects every pool in the JVM, not only the ones
		// built here.
		ClassPool.cacheOpenedJarFile = false;
	}

	private static final Logger LOGGER = Logger.getLogger(ClassPoolHelper.class.getName());

	private final ClassPool pool;
	private final List<ClassPath> classpaths;

	public ClassPoolHelper(final File... classpath) {
		LOGGER.finest("Create new class pool");

		// The flag is read only at this point; changing it later does not affect pools that were
		// already created.
		this.pool = new ClassPool(ClassExtender.includeDefaultClasspath);

		// Appends the JAR or directory that holds the Extend annotation so annotations can be
		// resolved; a failure is only logged at FINEST and the pool stays usable.
		try {
			// include basic tool
			this.pool.appendClassPath(new File(Extend.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		} catch (NotFoundException | URISyntaxException e) {
			LOGGER.log(Level.FINEST, "Could not add extend annotation in classpath: {0}", e.getMessage());
		}

		this.classpaths = new ArrayList<>(classpath.length);
		// include application classpath
		for (final File cp : classpath) {
			try {
				LOGGER.log(Level.FINEST, "Add {0} to class pool", cp.getAbsoluteFile());
				// insertClassPath puts each entry ahead of the existing ones, so later files in
				// the array are searched first; only successfully inserted handles are kept for
				// close.
				this.classpaths.add(this.pool.insertClassPath(cp.getAbsolutePath()));
			} catch (final NotFoundException e) {
				LOGGER.log(Level.WARNING, "Could not add {0} to classpath", cp.getAbsolutePath());
			}
		}
	}

	public CtClass getClass(final String className) throws ClassNotFoundException {
		try {
			return this.pool.get(className);
		} catch (final NotFoundException e) {
			throw new ClassNotFoundException("Could not find " + className, e);
		}
	}

	@Override
	public void close() {
		LOGGER.finest("Close class pool");

		// Only the application entries are removed; the annotation location appended in the
		// constructor stays in the pool.
		this.classpaths.stream().forEach(cp -> this.pool.removeClassPath(cp));
	}

}
