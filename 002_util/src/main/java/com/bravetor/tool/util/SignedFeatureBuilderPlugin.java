package com.bravetor.tool.util;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFile;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.TaskProvider;

/**
 * Plugin that signs the BraveTor Application Binary (.fo) produced by the {@code buildFeature} task of the
 * {@code com.bravetor.gradle.application} plugin.
 * <p>
 * The {@value AppSignerProperties#TASK_NAME} task is registered at all times. When the
 * {@code com.bravetor.gradle.application} plugin is also applied, the task consumes the Feature produced by the
 * {@code buildFeature} task, and runs after it unless {@value AppSignerProperties#SIGN_ON_BUILD} is disabled.
 * <p>
 * Gradle properties configure the task, and take precedence over the default values (see {@link AppSignerProperties}
 * for the complete list). For instance, the plugin can be used with the following command line to sign a Feature
 * <i>myapp.fo</i>:
 *
 * <pre>
 * gradlew signFeature -PappSigner.featureFile=myapp.fo -PappSigner.signedFeatureLocation=myapp.fo.signed -PappSigner.applicationId=com.example.myapp -PappSigner.applicationVersion=2025.1 -PappSigner.keyStorePath=mykeystore.p12 -PappSigner.keyStoreType=PKCS12 -PappSigner.keyStorePassword=s2cret -PappSigner.alias=foo -PappSigner.keyPassword=s2cret
 * </pre>
 *
 */
public class SignedFeatureBuilderPlugin implements Plugin<Project> {

    /**
     * Name of the plugin the BraveTor application is built with.
     */
    private static final String APPLICATION_PLUGIN_ID = "com.bravetor.gradle.application";

    /**
     * Group of the {@value AppSignerProperties#TASK_NAME} task in the Gradle task list.
     */
    private static final String TASK_GROUP = "BraveTor";

    /**
     * Registration is lazy. The configuration action below runs only when signFeature is realized,
     * so it sees the project name and version as set by then.
     */
    @Override
    public void apply(Project project) {
        ProviderFactory providers = project.getProviders();
        Directory projectDirectory = project.getLayout().getProjectDirectory();
        // Relative paths resolve differently. featureFile and keyStorePath resolve against the
        // project directory, while signedFeatureLocation resolves against the build directory:
        // -PappSigner.signedFeatureLocation=x.fo.signed gives <buildDir>/x.fo.signed.
        DirectoryProperty buildDirectory = project.getLayout().getBuildDirectory();

        // Gradle properties overriding the default configuration
        Provider<RegularFile> featureFileFromProperty = providers
                .gradleProperty(AppSignerProperties.FEATURE_FILE)
                .map(projectDirectory::file);
        Provider<String> applicationIdFromProperty = providers.gradleProperty(AppSignerProperties.APPLICATION_ID);
        Provider<String> applicationVersionFromProperty = providers
                .gradleProperty(AppSignerProperties.APPLICATION_VERSION);

        // register the signing task
        TaskProvider<SignedFeatureBuilderTask> signTask = project.getTasks().register(AppSignerProperties.TASK_NAME,
                SignedFeatureBuilderTask.class, task -> {
                    task.setGroup(TASK_GROUP);
                    task.setDescription("Signs the BraveTor Application Binary (.fo).");

                    // inputs
                    task.getFeatureFile().convention(featureFileFromProperty);

                    // fallback application descriptor values
                    String projectName = project.getName();
                    // Captured as plain strings, so the provider lambdas below do not query the
                    // project when they are resolved.
                    String projectVersion = String.valueOf(project.getVersion());

                    // signing keystore, resolved from the Gradle properties when defined
                    task.getKeyStoreFile()
                            .convention(providers.gradleProperty(AppSignerProperties.KEY_STORE_PATH)
                                    .map(projectDirectory::file));
                    task.getKeyStorePassword().convention(providers.gradleProperty(AppSignerProperties.KEY_STORE_PASSWORD));
                    task.getAlias().convention(providers.gradleProperty(AppSignerProperties.ALIAS));
                    // Without the application plugin, the fallback is the project name.
                    // BuildFeatureWiring replaces this convention to insert the bravetor extension
                    // value.
                    task.getApplicationId().convention(providers.provider(() -> AppSignerProperties.firstNonBlank(
                            applicationIdFromProperty.getOrElse(""), projectName)));
                    task.getApplicationVersion().convention(providers.provider(() -> AppSignerProperties.firstNonBlank(
                            applicationVersionFromProperty.getOrElse(""), projectVersion)));
                    // Only the keystore type gets a default, PKCS12, so it is never absent and is
                    // not checked before signing.
                    task.getKeyStoreType()
                            .convention(providers.gradleProperty(AppSignerProperties.KEY_STORE_TYPE)
                                    .orElse(AppSignerProperties.DEFAULT_KEY_STORE_TYPE));
                    // The key password has no default and may stay absent. In that case the worker
                    // passes null.
                    task.getKeyPassword().convention(providers.gradleProperty(AppSignerProperties.KEY_PASSWORD));

                    // output
                    task.getSignedFeatureFile().convention(
                            providers.gradleProperty(AppSignerProperties.SIGNED_FEATURE_LOCATION)
                                    .flatMap(buildDirectory::file)
                                    .orElse(buildDirectory.file(AppSignerProperties.DEFAULT_SIGNED_FEATURE_LOCATION)));
                });

        // With Boolean.valueOf, only "true" in any case enables this; "yes" or "1" disable it, and
        // an absent property means true. Read once when the plugin is applied.
        boolean signOnBuild = providers.gradleProperty(AppSignerProperties.SIGN_ON_BUILD)
                .map(Boolean::valueOf)
                .getOrElse(Boolean.TRUE);

        // when the com.bravetor.gradle.application plugin is applied, make the Feature produced by
        // buildFeature the input of the signing task, and run the signing task after buildFeature if requested
        project.getPluginManager().withPlugin(APPLICATION_PLUGIN_ID, plugin -> {
            // withPlugin also fires when the application plugin was applied before this one, so
            // the order in which the plugins are applied does not matter.
            BuildFeatureWiring.wire(project, signTask, featureFileFromProperty, applicationIdFromProperty,
                    applicationVersionFromProperty, signOnBuild);
        });
    }
}
