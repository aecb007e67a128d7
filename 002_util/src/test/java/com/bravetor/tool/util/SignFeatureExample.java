package com.bravetor.tool.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part for the {@value AppSignerProperties#TASK_NAME} plugin, where no Gradle distribution can run it:
 * builds a project in process with Gradle's ProjectBuilder, applies the {@code com.bravetor.gradle.application}
 * plugin and this one by their ids, sets the task's inputs from the arguments, runs {@code buildFeature}, then runs
 * the signing action with the task's values, as Gradle's worker runs it.
 * <p>
 * Arguments: the project directory, the keystore (PKCS12), its password and the alias of the key.
 */
public final class SignFeatureExample {

    private SignFeatureExample() {
        // prevent instantiation
    }

    public static void main(String... args) throws Exception {
        File projectDirectory = new File(args[0]);
        Project project = ProjectBuilder.builder().withProjectDir(projectDirectory).withName(projectDirectory.getName())
                .withGradleUserHomeDir(Files.createTempDirectory("gradle").toFile()).build();
        project.getPluginManager().apply("com.bravetor.gradle.application");
        project.getPluginManager().apply("com.bravetor.tool.signfeature");
        SignedFeatureBuilderTask task = (SignedFeatureBuilderTask) project.getTasks()
                .getByName(AppSignerProperties.TASK_NAME);
        task.getKeyStoreFile().set(new File(args[1]).getAbsoluteFile());
        task.getKeyStorePassword().set(args[2]);
        task.getAlias().set(args[3]);

        Task buildFeature = project.getTasks().getByName("buildFeature");
        buildFeature.getActions().forEach(action -> action.execute(buildFeature));
        System.out.println("Signed Feature: " + sign(project, task));
    }

    /**
     * Runs the signing action with the task's values, as Gradle's worker runs it.
     *
     * @return the signed Feature.
     */
    static Path sign(Project project, SignedFeatureBuilderTask task) {
        SignedFeatureBuilderTask.SignParameters parameters = project.getObjects()
                .newInstance(SignedFeatureBuilderTask.SignParameters.class);
        parameters.getFeatureFile().set(task.getFeatureFile());
        parameters.getKeyStoreFile().set(task.getKeyStoreFile());
        parameters.getKeyStoreType().set(task.getKeyStoreType());
        parameters.getKeyStorePassword().set(task.getKeyStorePassword());
        parameters.getAlias().set(task.getAlias());
        parameters.getKeyPassword().set(task.getKeyPassword());
        parameters.getApplicationId().set(task.getApplicationId());
        parameters.getApplicationVersion().set(task.getApplicationVersion());
        parameters.getSignedFeatureFile().set(task.getSignedFeatureFile());
        new SignedFeatureBuilderTask.SignAction() {
            @Override
            public SignedFeatureBuilderTask.SignParameters getParameters() {
                return parameters;
            }
        }.execute();
        return parameters.getSignedFeatureFile().get().getAsFile().toPath();
    }
}
