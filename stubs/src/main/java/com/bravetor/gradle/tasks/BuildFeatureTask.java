/*
 * Stand-in for the buildFeature task of the platform's application build plugin, which is part of a host program
 * that is not rebuilt here: it writes a small Feature file instead of building the application.
 */
package com.bravetor.gradle.tasks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * Builds the Application Binary (.fo) of the project.
 */
public abstract class BuildFeatureTask extends DefaultTask {

    /**
     * @return the Feature file this task writes.
     */
    @OutputFile
    public abstract RegularFileProperty getFeatureFile();

    @TaskAction
    public void build() throws IOException {
        Path featureFile = getFeatureFile().get().getAsFile().toPath();
        Files.createDirectories(featureFile.getParent());
        Files.writeString(featureFile, "Feature of " + getProject().getName() + "\n");
    }
}
