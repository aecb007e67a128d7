/*
 * Stand-in for the extension of the platform's application build plugin, which is part of a host program that is
 * not rebuilt here.
 */
package com.bravetor.gradle.plugins;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The {@code bravetor} extension: the name and version of the application.
 */
public class BravetorExtension {

    /** Name of the application. */
    public final Property<String> applicationName;
    /** Version of the application. */
    public final Property<String> applicationVersion;

    @Inject
    public BravetorExtension(ObjectFactory objects) {
        this.applicationName = objects.property(String.class);
        this.applicationVersion = objects.property(String.class);
    }
}
