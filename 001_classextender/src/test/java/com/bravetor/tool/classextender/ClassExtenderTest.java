/*
 * Compiles a small Cart class and a class of its extensions with the system Java compiler into
 * fresh temporary directories, packs the Cart classes into a jar, then runs the class extender
 * through its command line, its Ant task and its API. Each test checks the result by loading
 * shop.Cart from the output and calling total, which only exists as an instance method once the
 * extension has been applied. The fields cartClasses, jar and extensions are rebuilt by makeInputs
 * before every test, so no test sees another test's changes.
 */
package com.bravetor.tool.classextender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassExtenderTest {

	/**
	 * With count 2 and price 5, total(3) loops twice over the price: 3 + 5 + 5 = 13, the value
	 * every test expects.
	 */
	private static final String CART = "package shop; public class Cart { public int count = 2; public int price = 5; }";

	/**
	 * Each extension covers one case: total takes a Cart first and becomes the instance method
	 * total(int); label has no parameter and describe starts with a String, so both stay static;
	 * notStatic is not static, so it is not treated as an extension.
	 */
	private static final String CART_EXTENSION = "package shop.ext; import ej.basictool.annotation.Extend; import shop.Cart;"
			+ " public class CartExtension {"
			+ " @Extend(className = \"shop.Cart\") public static int total(Cart cart, int tax) {"
			+ " int total = tax; for (int i = 0; i < cart.count; i++) { total += cart.price; } return total; }"
			+ " @Extend(className = \"shop.Cart\") public static String label() { return \"cart\"; }"
			+ " @Extend(className = \"shop.Cart\") public static String describe(String name) { return name; }"
			+ " @Extend(className = \"shop.Cart\") public int notStatic(Cart cart) { return 1; } }";

	@TempDir
	Path tmp;

	private Path cartClasses;
	private File jar;
	private File extensions;

	@BeforeEach
	void makeInputs() throws IOException {
		// The empty classpath leaves only the test JVM's class path, which is enough for a class
		// with no dependencies.
		this.cartClasses = compile("cart", "shop/Cart", CART, "");
		this.jar = jar(this.cartClasses, this.tmp.resolve("cart.jar"));
		// The extensions are compiled against the cart jar so that shop.Cart resolves in their
		// signatures.
		this.extensions = compile("extensions", "shop/ext/CartExtension", CART_EXTENSION, this.jar.getPath()).toFile();
		// the extension classpath holds the application's runtime library, java.lang.Object here
		final Path object = Files.createDirectories(this.extensions.toPath().resolve("java/lang")).resolve("Object.class");
		// The name is resolved relative to the java.lang package, so this reads the running JDK's
		// own Object class.
		try (final InputStream in = Object.class.getResourceAsStream("Object.class")) {
			Files.write(object, in.readAllBytes());
		}
	}

	@Test
	void commandLineReplacesTheJarWithItsExtendedCopy() throws Exception {
		// With no output directory the jar is replaced in place, so total is read back from the
		// same jar path.
		ClassExtender.main(this.extensions.getPath(), this.jar.getPath());

		assertEquals(13, total(this.jar, 3));
	}

	@Test
	void commandLineReadsAnExtensionDirectoryWhosePathHasASpace() throws Exception {
		// The same run on a path with a space must still find the extension classes.
		final Path spaced = Files.move(this.extensions.toPath(), this.tmp.resolve("my extensions"));
		ClassExtender.main(spaced.toString(), this.jar.getPath());

		assertEquals(13, total(this.jar, 3));
	}

	@Test
	void commandLineWithOutputDirectoryLeavesTheSourceJarUntouched() throws Exception {
		final Path out = Files.createDirectory(this.tmp.resolve("out"));
		// The third argument sends the extended jar to the output directory instead of replacing
		// the source.
		ClassExtender.main(this.extensions.getPath(), this.jar.getPath(), out.toString());

		// the source jar changes, and a second run into the same directory extends the new source jar
		Files.writeString(this.cartClasses.resolve("notes.txt"), "notes");
		jar(this.cartClasses, this.jar.toPath());
		final byte[] source = Files.readAllBytes(this.jar.toPath());
		ClassExtender.main(this.extensions.getPath(), this.jar.getPath(), out.toString());

		// The source jar keeps the bytes written just before the second run, while the copy holds
		// notes.txt, so the second run read the new source jar rather than reusing the first
		// output.
		assertArrayEquals(source, Files.readAllBytes(this.jar.toPath()));
		final File extended = out.resolve("cart.jar").toFile();
		try (final ZipFile zip = new ZipFile(extended)) {
			assertNotNull(zip.getEntry("notes.txt"));
			// The manifest comes from the source jar, since jar() always writes one.
			assertNotNull(zip.getEntry("META-INF/MANIFEST.MF"));
		}
		assertEquals(13, total(extended, 3));
	}

	@Test
	void exampleBuildFileRunsTheAntTask() throws Exception {
		final Path out = this.tmp.resolve("ant");
		final Project project = new Project();
		project.setUserProperty("classpath", this.extensions.getPath());
		project.setUserProperty("sourceJar", this.jar.getPath());
		project.setUserProperty("targetDirectory", out.toString());
		project.init();
		// The build file path is relative to the working directory; the user properties set above
		// feed its extend target.
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget("extend");

		assertEquals(13, total(out.resolve("cart.jar").toFile(), 3));
	}

	@Test
	void antTaskFailsWithoutClasspathOrSourceJar() {
		final ClassExtenderTask task = new ClassExtenderTask();
		// The classpath is checked before the source jar, so the first message appears even though
		// both are missing.
		assertEquals("The classpath should be filled.", assertThrows(BuildException.class, task::execute).getMessage());

		task.setClasspath(this.extensions.getPath());
		assertEquals("The source JAR path should be filled.", assertThrows(BuildException.class, task::execute).getMessage());
	}

	@Test
	void apiExtendsOneClassWithItsStaticExtensionsOnly() throws Exception {
		final File out = this.tmp.resolve("api").toFile();
		// Only the named extension class is applied, and only the changed class file is written,
		// under its package path in the output directory.
		final Set<File> written = new ClassExtender(out).extend("shop.ext.CartExtension", this.extensions, this.jar);

		assertEquals(Set.of(new File(out, "shop/Cart.class")), written);
		assertEquals(13, total(out, 3));
		final Class<?> cart = loadCart(out);
		// with no parameter, or a first parameter of another class, an extension stays static
		assertTrue(Modifier.isStatic(cart.getMethod("label").getModifiers()));
		// Passing null as the target works only because describe is still static.
		assertEquals("name", cart.getMethod("describe", String.class).invoke(null, "name"));
		// a method that is not static is no extension
		assertFalse(Stream.of(cart.getMethods()).anyMatch(method -> method.getName().equals("notStatic")));
	}

	@Test
	void missingBaseClassLeavesTheJarUnchanged() throws Exception {
		// shop.Missing is never compiled, so the extension names a base class that no classpath
		// entry holds.
		final File missing = compile("missing", "shop/ext/MissingExtension", "package shop.ext; import ej.basictool.annotation.Extend;"
				+ " public class MissingExtension { @Extend(className = \"shop.Missing\") public static int size(Object o) { return 0; } }", "").toFile();
		final Path out = Files.createDirectory(this.tmp.resolve("missing-out"));

		final File extended = new ClassExtender(out.toFile()).extend(this.jar, missing, this.extensions);

		// When nothing can be extended, the output jar has the same bytes as the source.
		assertArrayEquals(Files.readAllBytes(this.jar.toPath()), Files.readAllBytes(extended.toPath()));
	}

	private Path compile(final String directory, final String className, final String source, final String classpath) throws IOException {
		final Path sourceFile = this.tmp.resolve("src-" + directory).resolve(className + ".java");
		Files.createDirectories(sourceFile.getParent());
		Files.writeString(sourceFile, source);
		final Path classes = Files.createDirectories(this.tmp.resolve(directory));
		// The test JVM's class path is appended so the Extend annotation resolves; with an empty
		// classpath argument the list starts with an empty entry.
		final String fullClasspath = classpath + File.pathSeparator + System.getProperty("java.class.path");
		// A result of 0 means the compilation succeeded; the null streams fall back to the
		// standard ones.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", fullClasspath, sourceFile.toString()));
		return classes;
	}

	private static File jar(final Path classes, final Path jar) throws IOException {
		final List<Path> files;
		try (Stream<Path> walk = Files.walk(classes)) {
			files = walk.filter(Files::isRegularFile).toList();
		}
		// JarOutputStream writes the given manifest as the first entry, META-INF/MANIFEST.MF.
		try (final JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), new Manifest())) {
			for (final Path file : files) {
				// Entry names always use '/', whatever the platform's file separator is.
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(file));
			}
		}
		return jar.toFile();
	}

	private static Class<?> loadCart(final File classpath) throws Exception {
		// A new loader on each call, so a class loaded from an earlier output is never reused.
		return new URLClassLoader(new URL[] { classpath.toURI().toURL() }).loadClass("shop.Cart");
	}

	/**
	 * Calls the extension total(tax) on a new cart: its two items of price 5 and the tax make 13 for a tax of 3.
	 */
	private static Object total(final File classpath, final int tax) throws Exception {
		final Class<?> cart = loadCart(classpath);
		// getMethod finds total(int) only after the Cart parameter has become this; the public
		// no-argument constructor supplies the cart.
		return cart.getMethod("total", int.class).invoke(cart.getConstructor().newInstance(), tax);
	}
}
