/*
 * Applies the signing plugin to in-process Gradle projects named myapp with version 1.2, sets the
 * keystore on its task, signs through the same path SignFeatureExample uses, then checks the
 * signature and reads back the Application Descriptor. One keystore is made for the whole class
 * with the JDK's keytool. The cases cover the plugin alone, a run with required properties
 * missing, and the plugin together with the application plugin, applied in either order.
 */
package com.bravetor.tool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.gradle.plugins.BravetorExtension;
import com.bravetor.gradle.tasks.BuildFeatureTask;
import com.bravetor.util.appsigner.AppSigner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SignedFeatureBuilderPluginTest {

    private static final String PLUGIN_ID = "com.bravetor.tool.signfeature";
    private static final String APPLICATION_PLUGIN_ID = "com.bravetor.gradle.application";

    /**
     * A static temporary directory lives for the whole class, so the keystore from makeKeyStore
     * serves every test.
     */
    @TempDir
    static Path keyStoreDirectory;

    private static File keyStore;

    @TempDir
    Path projectDirectory;

    @BeforeAll
    static void makeKeyStore() throws Exception {
        keyStore = keyStoreDirectory.resolve("keystore.p12").toFile();
        // keytool comes from the running JDK; it makes an RSA key pair under the alias signer in a
        // PKCS12 store with the password s2cret, and waitFor returns its exit code.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "signer", "-dname", "CN=Signer", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "s2cret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    @Test
    void signFeatureAloneSignsTheFeatureWithTheProjectNameAndVersion() throws Exception {
        Project project = project();
        project.getPluginManager().apply(PLUGIN_ID);
        SignedFeatureBuilderTask task = signTask(project);
        // Without the application plugin nothing sets the Feature file, so the test writes one
        // itself.
        task.getFeatureFile().set(Files.writeString(this.projectDirectory.resolve("myapp.fo"), "feature").toFile());

        Path signedFeature = SignFeatureExample.sign(project, task);

        // The output path follows the task's own default, not the name of the Feature file.
        assertEquals(project.file("build/application/feature/application.fo.signed").toPath(), signedFeature);
        AppSigner.verify(signedFeature);
        // With no application plugin, the id comes from the project name and the version from the
        // project version.
        assertEquals(Map.of("id", "myapp", "version", "1.2"), descriptor(signedFeature));
    }

    @Test
    void signFeatureFailsWithTheMissingRequiredProperties() {
        Project project = project();
        project.getPluginManager().apply(PLUGIN_ID);
        SignedFeatureBuilderTask task = (SignedFeatureBuilderTask) project.getTasks().getByName(AppSignerProperties.TASK_NAME);
        // Only the password is set, so exactly the three other required properties are named, in
        // this order.
        task.getKeyStorePassword().set("s2cret");

        GradleException exception = assertThrows(GradleException.class, task::run);

        assertEquals("Cannot sign the Feature: the following required Gradle properties are not set: "
                + "appSigner.featureFile, appSigner.keyStorePath, appSigner.alias.", exception.getMessage());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void signFeatureSignsTheFeatureOfBuildFeatureAndFinalizesIt(boolean applicationPluginFirst) throws Exception {
        Project project = project();
        // Running both orders checks that the wiring between the two plugins does not depend on
        // which is applied first.
        project.getPluginManager().apply(applicationPluginFirst ? APPLICATION_PLUGIN_ID : PLUGIN_ID);
        project.getPluginManager().apply(applicationPluginFirst ? PLUGIN_ID : APPLICATION_PLUGIN_ID);
        BravetorExtension bravetor = project.getExtensions().getByType(BravetorExtension.class);
        // The application name replaces the project name as the id, which becomes shop.
        bravetor.applicationName.set("shop");
        // a blank version falls through to the project's
        bravetor.applicationVersion.set(" ");
        BuildFeatureTask buildFeature = (BuildFeatureTask) project.getTasks().getByName("buildFeature");
        SignedFeatureBuilderTask task = signTask(project);

        // Signing runs after buildFeature because the signing task finalizes it.
        assertTrue(buildFeature.getFinalizedBy().getDependencies(buildFeature).contains(task));
        assertEquals(buildFeature.getFeatureFile().get(), task.getFeatureFile().get());
        // Running buildFeature's actions writes the Feature file that signing then reads.
        buildFeature.getActions().forEach(action -> action.execute(buildFeature));
        Path signedFeature = SignFeatureExample.sign(project, task);
        AppSigner.verify(signedFeature);
        assertEquals(Map.of("id", "shop", "version", "1.2"), descriptor(signedFeature));
    }

    private Project project() {
        Project project = ProjectBuilder.builder().withName("myapp").withProjectDir(this.projectDirectory.toFile()).build();
        project.setVersion("1.2");
        return project;
    }

    /**
     * Returns the signFeature task of the project, with the keystore set as a build script would set it.
     */
    private static SignedFeatureBuilderTask signTask(Project project) {
        SignedFeatureBuilderTask task = (SignedFeatureBuilderTask) project.getTasks().getByName(AppSignerProperties.TASK_NAME);
        task.getKeyStoreFile().set(keyStore);
        task.getKeyStorePassword().set("s2cret");
        task.getAlias().set("signer");
        return task;
    }

    /**
     * Properties is a Map, so the result compares equal to Map.of by content.
     */
    private static Map<Object, Object> descriptor(Path signedFeature) throws Exception {
        Properties descriptor = new Properties();
        try (ZipFile zip = new ZipFile(signedFeature.toFile());
                InputStream in = zip.getInputStream(zip.getEntry(AppSigner.DESCRIPTOR_ENTRY))) {
            descriptor.load(in);
        }
        return descriptor;
    }
}
