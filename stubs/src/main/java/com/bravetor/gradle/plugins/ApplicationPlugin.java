/*
 * Stand-in for the platform's application build plugin (com.bravetor.gradle.application), which is part of a host
 * program that is not rebuilt here: it only creates the bravetor extension and the buildFeature task.
 */
package com.bravetor.gradle.plugins;

import com.bravetor.gradle.tasks.BuildFeatureTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Creates the {@code bravetor} extension and registers the {@code buildFeature} task.
 */
public class ApplicationPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getExtensions().create("bravetor", BravetorExtension.class);
        project.getTasks().register("buildFeature", BuildFeatureTask.class, task -> task.getFeatureFile()
                .convention(project.getLayout().getBuildDirectory().file("application/feature/application.fo")));
    }
}
