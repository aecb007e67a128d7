package com.bravetor.tool.util;

import com.bravetor.util.appsigner.AppSigner;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.workers.WorkAction;
import org.gradle.workers.WorkParameters;
import org.gradle.workers.WorkQueue;
import org.gradle.workers.WorkerExecutor;

/**
 * Signs a BraveTor Application Binary (.fo).
 * <p>
 * The signing action is executed in an isolated JVM (worker process) started with {@code --add-exports} arguments
 * that give access to internal security packages.
 * <p>
 * For a detailed description of the signing process and its requirements, see {@link AppSigner AppSigner's
 * documentation}
 */
public abstract class SignedFeatureBuilderTask extends DefaultTask {

    /** VM arguments required to sign a BraveTor Feature when running in an isolated JVM. */
    private static final String[] ADD_EXPORTS = {
        "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
        "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED"
    };

    /**
     * The Application Binary (.fo) to sign.
     */
    @InputFile
    @Optional
    public abstract RegularFileProperty getFeatureFile();

    /**
     * The keystore containing the private key and certificate used to sign the Feature.
     */
    @InputFile
    @Optional
    public abstract RegularFileProperty getKeyStoreFile();

    /**
     * The key store type.
     */
    @Input
    public abstract Property<String> getKeyStoreType();

    /**
     * The key store password.
     */
    @Internal
    public abstract Property<String> getKeyStorePassword();

    /**
     * The alias of the private key stored in the key store.
     */
    @Input
    @Optional
    public abstract Property<String> getAlias();

    /**
     * The private key-specific password or null if not set.
     */
    @Internal
    public abstract Property<String> getKeyPassword();

    /**
     * Application ID to be stored in the Application Descriptor. If not set, a default value will be used.
     */
    @Input
    @Optional
    public abstract Property<String> getApplicationId();

    /**
     * Application version to be stored in the Application Descriptor. If not set, a default value will be used.
     */
    @Input
    @Optional
    public abstract Property<String> getApplicationVersion();

    /**
     * Resulting signed Feature.
     */
    @OutputFile
    public abstract RegularFileProperty getSignedFeatureFile();

    /**
     * {@link WorkerExecutor} used to run the signing action in an isolated JVM.
     *
     * @return the injected {@link WorkerExecutor}.
     */
    @Inject
    public abstract WorkerExecutor getWorkerExecutor();

    /**
     * Checks the required properties, and submits the signing action to an isolated worker process.
     */
    @TaskAction
    public void run() {
        // Fails before a worker JVM is forked and lists every missing property at once. The
        // keystore type has a default and the key password is optional, so neither is checked.
        checkRequiredProperties();

        // --add-exports only takes effect at JVM startup, so the worker is forked with it to let
        // AppSigner reach sun.security.util and sun.security.x509.
        WorkQueue workQueue = getWorkerExecutor().processIsolation(spec -> {
            // The cast makes the array itself the varargs array, giving four separate arguments
            // rather than one.
            spec.getForkOptions().jvmArgs((Object[]) ADD_EXPORTS);
        });
        // The worker receives copies of these values rather than the task, so every input it reads
        // must be set here.
        workQueue.submit(SignAction.class, parameters -> {
            parameters.getFeatureFile().set(getFeatureFile());
            parameters.getKeyStoreFile().set(getKeyStoreFile());
            parameters.getKeyStoreType().set(getKeyStoreType());
            parameters.getKeyStorePassword().set(getKeyStorePassword());
            parameters.getAlias().set(getAlias());
            // Setting from an absent provider leaves this absent; execute reads it with getOrNull.
            parameters.getKeyPassword().set(getKeyPassword());
            parameters.getApplicationId().set(getApplicationId());
            parameters.getApplicationVersion().set(getApplicationVersion());
            parameters.getSignedFeatureFile().set(getSignedFeatureFile());
        });
    }

    /**
     * Checks that the properties required to sign the Feature have been set, either on the
     * {@value AppSignerProperties#TASK_NAME} task, or from the Gradle properties.
     */
    private void checkRequiredProperties() {
        // The capacity of 4 matches the four required properties.
        List<String> missingProperties = new ArrayList<>(4);
        if (!getFeatureFile().isPresent()) {
            missingProperties.add(AppSignerProperties.FEATURE_FILE);
        }
        if (!getKeyStoreFile().isPresent()) {
            missingProperties.add(AppSignerProperties.KEY_STORE_PATH);
        }
        if (!getKeyStorePassword().isPresent()) {
            missingProperties.add(AppSignerProperties.KEY_STORE_PASSWORD);
        }
        if (!getAlias().isPresent()) {
            missingProperties.add(AppSignerProperties.ALIAS);
        }
        if (!missingProperties.isEmpty()) {
            // Names the Gradle properties, e.g. "are not set: appSigner.keyStorePath,
            // appSigner.alias."
            throw new GradleException("Cannot sign the Feature: the following required Gradle properties are not set: "
                    + String.join(", ", missingProperties) + ".");

        }
    }

    /**
     * Parameters of the signing {@link SignAction action}, captured so that the action can run in an isolated JVM.
     */
    public interface SignParameters extends WorkParameters {

        /**
         * @return the Application Binary (.fo) to sign.
         */
        RegularFileProperty getFeatureFile();

        /**
         * @return the keystore containing the private key and certificate used to sign the Feature.
         */
        RegularFileProperty getKeyStoreFile();

        /**
         * @return the key store type.
         */
        Property<String> getKeyStoreType();

        /**
         * @return the key store password.
         */
        Property<String> getKeyStorePassword();

        /**
         * @return the alias of the private key stored in the key store.
         */
        Property<String> getAlias();

        /**
         * @return the private key-specific password, or null if not set.
         */
        Property<String> getKeyPassword();

        /**
         * @return the application ID stored in the Application Descriptor.
         */
        Property<String> getApplicationId();

        /**
         * @return the application version stored in the Application Descriptor.
         */
        Property<String> getApplicationVersion();

        /**
         * @return the resulting signed Feature.
         */
        RegularFileProperty getSignedFeatureFile();
    }

    /**
     * Work action that signs the Feature in an isolated JVM.
     */
    public static abstract class SignAction implements WorkAction<SignParameters> {

        /**
         * Runs inside the forked JVM, where only the parameters are available, not the project or
         * the task.
         */
        @Override
        public void execute() {
            SignParameters parameters = getParameters();
            // Resolved once and reused: sign writes to this path, then verify reads the same file.
            Path signedFeaturePath = parameters.getSignedFeatureFile().get().getAsFile().toPath();
            AppSigner appSigner;
            try {
                // keyPassword is null here when no key password was set.
                appSigner = AppSigner.fromKeyStoreFile(
                        parameters.getKeyStoreType().get(),
                        parameters.getKeyStoreFile().get().getAsFile().toPath(),
                        parameters.getKeyStorePassword().get(),
                        parameters.getAlias().get(),
                        parameters.getKeyPassword().getOrNull());
                appSigner.sign(
                        parameters.getFeatureFile().get().getAsFile().toPath(),
                        parameters.getApplicationId().get(),
                        parameters.getApplicationVersion().get(),
                        signedFeaturePath);
                // Checks the file just written, so a Feature that fails verification fails the
                // task instead of passing silently.
                AppSigner.verify(signedFeaturePath);
            } catch (GeneralSecurityException | IOException e) {
                // Checked errors from loading the keystore, signing or verifying become a
                // GradleException that keeps the cause.
                throw new GradleException("Error when building signed .fo: " + e.getMessage(), e);
            }
        }
    }
}
