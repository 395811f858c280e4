/*
 * Runs Maven goals in a base directory with a build configuration, logger, parameter map and
 * optional alternate POM, and names an executor configuration key with its default value.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IMavenRunner
{
    public static final String BUILD_CONFIG_MAVEN_EXECUTOR = "maven.executor";
    public static final String DEFAULT_MAVEN_EXECUTOR = "maven2";

    public void runMaven(File baseDir, Properties buildConfig, List goals, ILogger log, Map parameters, File alternatePom)
        throws GenericBuilderException;
}
