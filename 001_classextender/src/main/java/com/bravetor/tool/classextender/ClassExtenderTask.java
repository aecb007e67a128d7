/*
 * Ant task that checks that the classpath and source JAR attributes are set, then runs the
 * extender's command-line entry point and turns any failure into a BuildException.
 */
package com.bravetor.tool.classextender;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ClassExtenderTask extends Task {
	private String classpath;
	private String sourceJar;
	private String targetDirectory;

	public void setClasspath(final String classpath) {
		this.classpath = classpath;
	}

	public void setSourceJar(final String sourceJar) {
		this.sourceJar = sourceJar;
	}

	public void setTargetDirectory(final String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	@Override
	public void execute() {
		if (this.classpath == null) {
			throw new BuildException("The classpath should be filled.");
		}
		if (this.sourceJar == null) {
			throw new BuildException("The source JAR path should be filled.");
		}

		try {
			// Passing only two arguments makes the extender copy the extended JAR back over the
			// source JAR; with a target directory, main skips that copy-back.
			if (this.targetDirectory == null) {
				ClassExtender.main(this.classpath, this.sourceJar);
			} else {
				ClassExtender.main(this.classpath, this.sourceJar, this.targetDirectory);
			}
		} catch (final Throwable t) {
			throw new BuildException(t);
		}
	}
}
