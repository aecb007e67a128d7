package com.bravetor.tool.util;

import com.bravetor.gradle.plugins.BravetorExtension;
import com.bravetor.gradle.tasks.BuildFeatureTask;

import org.gradle.api.Project;
import org.gradle.api.file.RegularFile;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.TaskProvider;

/**
 * Wires the {@value AppSignerProperties#TASK_NAME} task to the tasks the {@code com.bravetor.gradle.application}
 * plugin registers: the signing task consumes the Feature produced by {@code buildFeature}, and is run after it when
 * {@value AppSignerProperties#SIGN_ON_BUILD} is enabled.
 * <p>
 * This class is only used once the {@code com.bravetor.gradle.application} plugin is applied (see
 * {@link SignedFeatureBuilderPlugin}).
 */
final class BuildFeatureWiring {

    /** Name of the task that builds the BraveTor Application Binary (.fo). */
    private static final String BUILD_FEATURE_TASK = "buildFeature";

    private BuildFeatureWiring() {
        // prevent instantiation
    }

    /**
     * Makes {@value AppSignerProperties#TASK_NAME} consume the Feature produced by {@value #BUILD_FEATURE_TASK}, and
     * runs it after {@value #BUILD_FEATURE_TASK} when {@value AppSignerProperties#SIGN_ON_BUILD} is enabled.
     * <p>
     * The Feature location and the Application Descriptor are resolved lazily. Gradle properties take precedence over
     * the values configured on the {@code bravetor} extension, which take precedence over the project name and version.
     *
     * @param project
     *            the project hosting the tasks.
     * @param signTask
     *            the task to configure.
     * @param featureFileFromProperty
     *            the Feature location read from the Gradle property, if any.
     * @param applicationIdFromProperty
     *            the application identifier read from the Gradle property, if any.
     * @param applicationVersionFromProperty
     *            the application version read from the Gradle property, if any.
     * @param signOnBuild
     *            whether the task runs after the {@value #BUILD_FEATURE_TASK} task.
     */
    static void wire(Project project, TaskProvider<SignedFeatureBuilderTask> signTask,
            Provider<RegularFile> featureFileFromProperty, Provider<String> applicationIdFromProperty,
            Provider<String> applicationVersionFromProperty, boolean signOnBuild) {
        ProviderFactory providers = project.getProviders();
        // Only called from the withPlugin callback, so buildFeature is expected to exist; named
        // throws if it does not.
        TaskProvider<BuildFeatureTask> buildFeatureTask = project.getTasks().named(BUILD_FEATURE_TASK,
                BuildFeatureTask.class);
        BravetorExtension bravetor = project.getExtensions().getByType(BravetorExtension.class);
        Provider<String> applicationName = bravetor.applicationName;
        Provider<String> applicationVersion = bravetor.applicationVersion;
        // Runs after the registration action, so these conventions replace the ones set there,
        // which ignore the bravetor extension. Taking the Feature file from buildFeature through
        // flatMap also makes this task depend on buildFeature.
        signTask.configure(task -> {
            // the Gradle property takes precedence over the buildFeature output
            task.getFeatureFile().convention(
                    featureFileFromProperty.orElse(buildFeatureTask.flatMap(BuildFeatureTask::getFeatureFile)));
            String projectName = project.getName();
            // Read when the task is configured, not when it runs. An unset Gradle version reads as
            // "unspecified".
            String projectVersion = String.valueOf(project.getVersion());
            // Precedence is the property, then bravetor.applicationName, then the project name, and
            // blank values fall through. With no property and a blank extension value, a project
            // "myapp" gives "myapp".
            task.getApplicationId().convention(providers.provider(() -> AppSignerProperties.firstNonBlank(
                    applicationIdFromProperty.getOrElse(""), applicationName.getOrElse(""), projectName)));
            task.getApplicationVersion().convention(providers.provider(() -> AppSignerProperties.firstNonBlank(
                    applicationVersionFromProperty.getOrElse(""), applicationVersion.getOrElse(""), projectVersion)));
        });
        // finalizedBy schedules signFeature whenever buildFeature is in the task graph, so running
        // buildFeature alone also signs.
        if (signOnBuild) {
            buildFeatureTask.configure(task -> task.finalizedBy(signTask));
        }
    }

}
