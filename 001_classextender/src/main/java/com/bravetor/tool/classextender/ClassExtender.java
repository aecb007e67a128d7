package com.bravetor.tool.classextender;

import com.bravetor.tool.classextender.helper.ClassPoolHelper;
import com.bravetor.tool.classextender.helper.ExtendClassFilter;
import com.bravetor.tool.classextender.helper.ExtensionClassLoader;
import com.bravetor.tool.classextender.helper.JarUpdater;
import com.bravetor.tool.classextender.helper.MethodHelper;

import ej.basictool.annotation.Extend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * Extends all the classes of a JAR with the extensions of a classpath.
 *
 */
@SuppressWarnings("all")
public class ClassExtender {

	/**
	 * {@code true} to include the default classpath; otherwise {@code false}.
	 */
	public static boolean includeDefaultClasspath = false;

	private static final Logger LOGGER = Logger.getLogger(ClassExtender.class.getName());

	private static final String TMP_DIR_PREFIX = "class_exender"; //$NON-NLS-1$

	private final String outputDirectoryPath;

	/**
	 * Launch the extender from the command line.
	 *
	 * @param args
	 *            <ul>
	 *            <li>args[0] = application classpath
	 *            <li>args[1] = jar path
	 *            <li>args[2] = (optional) output directory
	 *            </ul>
	 * @throws IOException
	 *             if an error occurred during the process
	 */
	public static void main(final String... args) throws IOException {
		// args[0] and args[1] are required; with fewer than two arguments this fails with
		// ArrayIndexOutOfBoundsException before anything is logged.
		final String stringClasspath = args[0];
		final String stringSourceJarPath = args[1];

		LOGGER.log(Level.INFO, "Apply extensions from {0} to {1}", new Object[] { stringClasspath, stringSourceJarPath });

		// Entries are split on the platform path separator, ':' on Unix and ';' on Windows.
		final File[] classpath = Arrays.stream(stringClasspath.split(File.pathSeparator)).map(path -> new File(path)).toArray(File[]::new);
		final File sourceJarPath = new File(stringSourceJarPath);

		final ClassExtender extender;
		if (args.length >= 3) {
			extender = new ClassExtender(new File(args[2]));
		} else {
			extender = new ClassExtender();
		}

		final File modifiedJar = extender.extend(sourceJarPath, classpath);

		// The source jar is overwritten only when no output directory is given. With one, the
		// source is left untouched and the result stays in that directory.
		if (args.length == 2) {
			// copy jar to original jar
			Files.copy(modifiedJar.toPath(), sourceJarPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Creates a class extender. The output directory is a temporary directory.
	 *
	 * @throws IOException
	 *             if an error occurred during the creation of the output directory.
	 *
	 */
	public ClassExtender() throws IOException {
		final Path tempDirectory = Files.createTempDirectory(ClassExtender.TMP_DIR_PREFIX);
		this.outputDirectoryPath = tempDirectory.toString();
	}

	/**
	 * Creates a class extender with an output directory.
	 *
	 * @param outputDirectory
	 *            the directory that shall contain the extended classes.
	 */
	public ClassExtender(final File outputDirectory) {
		this.outputDirectoryPath = outputDirectory.toString();
	}

	/**
	 * Extends all the classes contained in the jar using the extension files from the classpath found in input.
	 * <p>
	 * The jar is copied to the output directory (a temporary directory if none was provided) and the copy is updated.
	 *
	 * @param jar
	 *            the applications classes jar
	 * @param extensionClasspath
	 *            the paths of the application classpath
	 * @return the updated copy of the jar.
	 * @throws IOException
	 *             if an error occurred during the process.
	 *
	 */
	public File extend(final File jar, final File... extensionClasspath) throws IOException {
		// The loader is closed on exit. The loaded classes only supply names, which are resolved
		// again in a Javassist pool below.
		try (final ExtensionClassLoader extensionClassLoader = new ExtensionClassLoader(extensionClasspath)) {
			final List<Class<?>> extensions = extensionClassLoader.findClasses(new ExtendClassFilter(extensionClasspath));

			// A jar of the same name already in the output directory is copied over.
			final File extendedJar = getJarCopy(jar);
			final JarUpdater jarUpdater = new JarUpdater(extendedJar);

			// This second extender has its own temporary directory, so the extended class files
			// land there and the output directory receives only the updated jar.
			final ClassExtender extender = new ClassExtender();
			// The jar copy goes last. ClassPoolHelper inserts each entry at the head of the search
			// path, so the copy is searched first when base classes are resolved.
			final File[] fullClasspath = new File[extensionClasspath.length + 1];
			System.arraycopy(extensionClasspath, 0, fullClasspath, 0, extensionClasspath.length);
			fullClasspath[extensionClasspath.length] = extendedJar;

			try (final ClassPoolHelper pool = new ClassPoolHelper(fullClasspath);) {
				final List<CtClass> extensionClasses = new ArrayList<>(extensions.size());
				for (final Class<?> extension : extensions) {
					try {
						// An extension the pool cannot resolve is logged and skipped; the others
						// are still applied.
						final CtClass ctExtensionClass = pool.getClass(extension.getName());
						extensionClasses.add(ctExtensionClass);
					} catch (final ClassNotFoundException e) {
						LOGGER.log(Level.SEVERE, "Could not apply extension {0} on {1}", new Object[] { extension.getName(), extendedJar.getName() });
					}
				}

				// A base class named by an Extend annotation that cannot be found aborts the whole
				// batch before any class is written. The jar copy is left unchanged but is still
				// returned.
				try {
					final Set<File> extendedClassFiles = extender.extend(extensionClasses, fullClasspath);
					jarUpdater.update(extendedClassFiles.toArray(new File[0]));
				} catch (final ClassNotFoundException e) {
					LOGGER.log(Level.WARNING, "Could not apply extensions on {0}:  {1}", new Object[] { extendedJar.getName(), e.getMessage() });
				}
			}
			return extendedJar;
		}
	}

	/**
	 * Throws when the copy fails. An existing file is overwritten.
	 */
	private File getJarCopy(final File jar) throws IOException {
		final File jarCopy = new File(this.outputDirectoryPath, jar.getName());

		try {
			Files.copy(jar.toPath(), jarCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "Could not copy {0} to target directory", jar.getName());
			throw e;
		}

		return jarCopy;
	}

	/**
	 * Applies the extensions declared in the class with the given fully qualified name, looking up the base classes
	 * in the given application classpath.
	 * <p>
	 * The updated classes are written to the output directory.
	 *
	 * @param className
	 *            the fully qualified name of the extension class.
	 *
	 *
	 * @param classpath
	 *            the paths of the application classpath
	 * @return the updated class files in the output directory.
	 * @throws ClassNotFoundException
	 *             if the class is not found.
	 */
	public Set<File> extend(final String className, final File... classpath) throws ClassNotFoundException {
		// This pool only resolves the extension class; the private extend opens its own pool on
		// the same classpath to resolve base classes.
		try (final ClassPoolHelper pool = new ClassPoolHelper(classpath);) {
			final CtClass ctExtensionClass = pool.getClass(className);
			return extend(Collections.singletonList(ctExtensionClass), classpath);
		}
	}

	/**
	 * Works in two passes. All extension methods are grouped by base class first, so a missing
	 * base class stops the run before anything is written. Then each group is applied and written.
	 */
	private Set<File> extend(final List<CtClass> ctExtensionClasses, final File... classpath) throws ClassNotFoundException {
		final Set<File> extendedClassFiles = new HashSet<>();

		/*
		 * For each base class, associate a list of corresponding extensions.
		 */
		final Map<CtClass, List<MethodHelper>> extensions = new HashMap<>();

		try (final ClassPoolHelper pool = new ClassPoolHelper(classpath)) {
			/*
			 * Compute the extension point for each base class.
			 */
			for (final CtClass ctExtensionClass : ctExtensionClasses) {
				// Find extension
				for (final CtMethod ctMethod : ctExtensionClass.getMethods()) {
					// Only add the methods defined in this class
					if (ctMethod.getDeclaringClass() == ctExtensionClass) {
						final Extend annotation;
						try {
							annotation = (Extend) ctMethod.getAnnotation(Extend.class);
						} catch (final ClassNotFoundException e) {
							// A method whose annotations cannot be resolved is skipped without a
							// log entry.
							continue;
						}

						final MethodHelper method = new MethodHelper(ctMethod);
						if (annotation != null) {
							if (!method.isStatic()) {
								LOGGER.log(Level.WARNING, "Did not use {0} as extension: only static methods can be used.", method.node.getName());
							} else {
								final String baseClassName = annotation.className();
								// Throws ClassNotFoundException out of this method when the named
								// base class is missing.
								final CtClass baseClass = pool.getClass(baseClassName);

								// The pool returns the same CtClass for the same name, so all
								// extensions of one base class share one list.
								List<MethodHelper> baseMethods = extensions.get(baseClass);
								if (baseMethods == null) {
									baseMethods = new ArrayList<>();
									extensions.put(baseClass, baseMethods);
								}
								baseMethods.add(method);
							}
						}
					}
				}
			}

			/*
			 * apply the extensions on the classes.
			 */
			for (final Map.Entry<CtClass, List<MethodHelper>> entry : extensions.entrySet()) {
				for (final MethodHelper method : entry.getValue()) {
					final CtClass baseClass = entry.getKey();
					// writeFile freezes the class, and the class is written after every added
					// method, so it must be thawed before each further addition.
					baseClass.defrost(); // ensure that the base class can be modified.

					LOGGER.log(Level.INFO, "Add {0} to {1}", new Object[] { method.node.getName(), baseClass.getName() });

					// A failure on one method is logged and skipped; other methods and classes are
					// still applied.
					try {
						// Copies the extension's bytecode into the base class; the null map leaves
						// class references unchanged.
						final CtMethod methodCopy = new CtMethod(method.node, baseClass, null);
						final MethodHelper methodHelper = new MethodHelper(methodCopy);

						// Unless the extension keeps it static, the copy becomes an instance
						// method and its first parameter is dropped from the descriptor.
						if (!method.keepStatic()) {
							methodHelper.removeStatic();
							methodHelper.removeFirstArgumentFromDescriptor();
						}

						// The class is rewritten after each method. The set holds one File per
						// path, so repeated writes of the same class collapse into one entry.
						baseClass.addMethod(methodCopy);

						// write modified class
						extendedClassFiles.add(write(baseClass));
					} catch (final Exception e) {
						LOGGER.severe(e.getMessage());
						e.printStackTrace();
					}
				}
				entry.getKey().detach(); // clean up memory
			}
		}
		return extendedClassFiles;
	}

	private File write(final CtClass baseClass) throws IOException {
		try {
			baseClass.writeFile(this.outputDirectoryPath);
			return new File(classFileNameFromPath(this.outputDirectoryPath, baseClass.getName()));
		} catch (final CannotCompileException e) {
			LOGGER.log(Level.SEVERE, "Could not write {0} extension", baseClass.getSimpleName());
			return null;
		}
	}

	/**
	 * Mirrors the layout used by writeFile: output directory "out" and class "a.b.C" give
	 * "out/a/b/C.class" on Unix.
	 */
	private String classFileNameFromPath(final String directoryPath, final String className) {
		return new StringBuilder(directoryPath).append(File.separatorChar).append(className.replace('.', File.separatorChar)).append(".class").toString(); //$NON-NLS-1$
	}

}
