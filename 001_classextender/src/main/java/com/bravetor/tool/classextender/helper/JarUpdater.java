package com.bravetor.tool.classextender.helper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.bytecode.ClassFile;

/**
 * Writes class files into a jar, each under the entry of the class it holds.
 */
public class JarUpdater {

	private final File jar;

	public JarUpdater(final File jar) {
		this.jar = jar;
	}

	/**
	 * Replaces the entries of the classes held by the given class files, or adds them; every other entry is kept.
	 *
	 * @param classFiles
	 *            the class files to write into the jar.
	 * @throws IOException
	 *             if a class file or the jar cannot be read or written.
	 */
	public void update(final File... classFiles) throws IOException {
		final Map<String, byte[]> classes = new LinkedHashMap<>();
		for (final File classFile : classFiles) {
			final byte[] bytes = Files.readAllBytes(classFile.toPath());
			final ClassFile classFileContent = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
			classes.put(classFileContent.getName().replace('.', '/') + ".class", bytes); //$NON-NLS-1$
		}

		final Path updatedJar = Files.createTempFile(this.jar.getAbsoluteFile().getParentFile().toPath(), this.jar.getName(), null);
		try (final ZipFile zip = new ZipFile(this.jar); final ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(updatedJar))) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				if (!classes.containsKey(entry.getName())) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					try (final InputStream in = zip.getInputStream(entry)) {
						in.transferTo(out);
					}
				}
			}
			for (final Map.Entry<String, byte[]> entry : classes.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
		Files.move(updatedJar, this.jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
