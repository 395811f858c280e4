/*
 * Turns build properties into a MavenExecutorRequest and hands it to an embedded or external Maven
 * executor. The constructor fixes the active bundles and the configuration directory once.
 * runMaven copies the caller's properties, picks the executor from maven.executor, resolves the
 * plugin registry and settings files, reads the switches that tune the run, and then calls execute
 * on the filled request. The static findToolsJar helpers locate a tools.jar by walking up from
 * directories named in build or JVM system properties.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MavenRunner implements IMavenRunner {

	/**
	 * Bundle names split from the constructor string, or an empty array when none were given;
	 * passed unchanged to every request.
	 */
	private final String[] activeBundles;
	/**
	 * Absolute configuration directory, or null when none was given; used as the fallback parent
	 * for the plugin registry and settings files.
	 */
	private final File configDir;

	private static final String BUILD_CONFIG_MAVEN_PLUGIN_REGISTRY_LOCATION = "maven.plugin.registry.location";
	static final String BUILD_CONFIG_MAVEN_PLUGIN_REGISTRY_NAME = "maven.plugin.registry.name";
	static final String DEF_MAVEN_PLUGIN_REGISTRY_NAME = "plugin-registry.xml";

	private static final String BUILD_CONFIG_MAVEN_SETTINGS_LOCATION = "maven.settings.location";
	private static final String BUILD_CONFIG_MAVEN_SETTINGS_NAME = "maven.settings.name";
	private static final String DEF_MAVEN_SETTINGS_NAME = "settings.xml";
	
	/**
	 * System property that can be used to disable embedded Maven warning.
	 */
	private static final String PROP_DISABLE_EMBEDDED_MAVEN_WARNING = "cydevia.disable.embedded.maven.warning";

	public MavenRunner(final String activeBundles, final String configDir) {
		if (activeBundles != null) {
			// Splits on any run of spaces and commas, so "a, b c" gives [a, b, c]; a leading
			// separator leaves an empty first element (" a" gives ["", "a"]), and an empty string
			// gives one empty element.
			this.activeBundles = activeBundles.split("[ ,]+");
		} else {
			this.activeBundles = new String[0];
		}
		// Null or blank input leaves configDir null, which turns off the directory fallback in
		// runMaven.
		this.configDir = configDir != null && configDir.trim().length() > 0 ? new File(configDir).getAbsoluteFile() : null;
	}
	

	
	@Override
	public void runMaven(File pomFile, Properties props, List goals, ILogger log, Map contextData, File localRepository) throws GenericBuilderException {
		IMavenExecutor executor;

		if (log.isDebugEnabled()) {
			log.debug("runMaven: pomFile=" + pomFile + ", props=" + props + ", goals=" + goals + ", contextData=" + contextData + ", localRepository=" + localRepository);
		}
		
		// Working on a copy keeps the caller's Properties untouched; putAll copies only the direct
		// entries, not any defaults chained inside props.
		Properties mavenProps = new Properties(); 
		mavenProps.putAll(props);
		
		// Only the exact value embedded selects the in-process executor; any other value,
		// including the default maven2, is passed on as the name of an external Maven.
		final String executorName = getBuildProperty(mavenProps, "maven.executor", "maven2");
		
		
		if (executorName.equals("embedded")) {
			if (log.isInfoEnabled()) {
				log.info("Using embedded Maven");
			}
			// Boolean.getBoolean reads a JVM system property, so starting the JVM with that
			// property set to true silences this warning.
			if (!Boolean.getBoolean(PROP_DISABLE_EMBEDDED_MAVEN_WARNING)) {
				log.warn("Usage of embedded Maven is discouraged - it is recommended to use external Maven "
						+ "by setting build property '" + BuildPropertiesHelper.getFullPropertyName("maven.executor") + "' "
						+ "to different value or by removing it completely");
			}
			executor = new EmbeddedMavenExecutor();
		} else {
			if (log.isInfoEnabled()) {
				log.info("Using external Maven named '" + executorName + "'");
			}
			executor = new ExternalMavenExecutor(executorName);
		}
		
		final MavenExecutorRequest executorRequest = new MavenExecutorRequest();

		if (log.isDebugEnabled()) {
			log.debug("Configuration directory: "+this.configDir);
		}

		File pluginRegistryFile = null;
		// An explicit location wins; otherwise the file name (plugin-registry.xml unless
		// maven.plugin.registry.name says otherwise) is resolved inside configDir; with neither,
		// no registry path is set on the request.
		String configPluginRegistryLocation = BuildPropertiesHelper.getPropertyValue(mavenProps, BUILD_CONFIG_MAVEN_PLUGIN_REGISTRY_LOCATION);
		if (configPluginRegistryLocation != null) {
			pluginRegistryFile = new File(configPluginRegistryLocation);
		} else if (configDir != null) {
			pluginRegistryFile = new File(configDir, BuildPropertiesHelper.getPropertyValue(mavenProps, BUILD_CONFIG_MAVEN_PLUGIN_REGISTRY_NAME, DEF_MAVEN_PLUGIN_REGISTRY_NAME));
		}

		if (pluginRegistryFile != null) {
			if (log.isDebugEnabled()) {
				log.debug("Our plugin registry: "+pluginRegistryFile);
			}
			executorRequest.setPluginRegistryPath(pluginRegistryFile);
		}
		
		File settingsFile = null;
		// Same precedence as for the plugin registry: maven.settings.location first, then
		// maven.settings.name (default settings.xml) inside configDir, otherwise no path.
		String configSettingsLocation = BuildPropertiesHelper.getPropertyValue(mavenProps, BUILD_CONFIG_MAVEN_SETTINGS_LOCATION);
		if (configSettingsLocation != null) {
			settingsFile = new File(configSettingsLocation);
		} else if (configDir != null) {
			settingsFile = new File(configDir, BuildPropertiesHelper.getPropertyValue(mavenProps, BUILD_CONFIG_MAVEN_SETTINGS_NAME, DEF_MAVEN_SETTINGS_NAME));
		}
		if (settingsFile != null) {
			if (log.isDebugEnabled()) {
				log.debug("Our settings.xml: "+settingsFile);
			}
			executorRequest.setUserSettingsPath(settingsFile);
		}
		
		
		
		executorRequest.setProperties(mavenProps);
		executorRequest.setToolsJarInclusion(true);
		
		executorRequest.setContextData(contextData);
		executorRequest.setActiveBundles(activeBundles);
		executorRequest.setLogger(log);
		
		// Negated property: recursion stays on unless maven.non.recursive reads as true.
		final boolean recursive = !ObjectHelper.getPBoolean(getBuildProperty(mavenProps, "maven.non.recursive"), false);
		
		final boolean offline = ObjectHelper.getPBoolean(getBuildProperty(mavenProps, "maven.offline"), false);
		
		// enables usage of maven plugin registry
		final boolean usePluginRegistry = !ObjectHelper.getPBoolean(getBuildProperty(mavenProps, "maven.no.plugin.registry"), false);
		
		final boolean updateSnapshots = ObjectHelper.getPBoolean(getBuildProperty(mavenProps, "maven.update.snapshots"), false);
		
		final boolean reactorActive = ObjectHelper.getPBoolean(getBuildProperty(mavenProps, "maven.reactor"), false);

		final String globalChecksumPolicy = getBuildProperty(mavenProps, "maven.checksum.policy");
		
		// A null default keeps pluginUpdateOverride three-valued, so when
		// maven.check.plugin.updates is absent the request gets null rather than false.
		final Boolean pluginUpdateOverrideDef = null;
		final Boolean pluginUpdateOverride = ObjectHelper.getBoolean(getBuildProperty(mavenProps, "maven.check.plugin.updates"), pluginUpdateOverrideDef);
		
		final String activeProfilesStr = getBuildProperty(mavenProps, "maven.active.profiles");
		final String inactiveProfilesStr = getBuildProperty(mavenProps, "maven.inactive.profiles");
		
		// Profiles are split on commas without trimming, so "a,b" gives [a, b] while "a, b" keeps
		// the space in " b"; an absent property yields an empty list.
		final List<String> activeProfiles = activeProfilesStr != null ? Arrays.asList(activeProfilesStr.split(",")) : Collections.emptyList();
		final List<String> inactiveProfiles = inactiveProfilesStr != null ? Arrays.asList(inactiveProfilesStr.split(",")) : Collections.emptyList();
		
		final String reactorFailureBehaviour = getBuildProperty(mavenProps, "maven.reactor.failure.behaviour");
		
		if (log.isInfoEnabled()) {
			final StringBuilder sb = new StringBuilder();
			sb.append("Maven execution settings:\n\n");
			sb.append("recursive is ").append(recursive).append("\n");
			sb.append("offline is ").append(offline).append("\n");
			sb.append("usePluginRegistry is ").append(usePluginRegistry).append("\n");
			sb.append("updateSnapshots is ").append(updateSnapshots).append("\n");
			sb.append("reactorActive is ").append(reactorActive).append("\n");
			sb.append("globalChecksumPolicy is ").append(globalChecksumPolicy).append("\n");
			sb.append("pluginUpdateOverride is ").append(pluginUpdateOverride).append("\n");
			sb.append("activeProfiles is ").append(activeProfiles).append("\n");
			sb.append("inactiveProfiles is ").append(inactiveProfiles).append("\n");
			sb.append("reactorFailureBehaviour is ").append(reactorFailureBehaviour).append("\n");
			
			log.info(sb.toString());
		}

		
		
		executorRequest.setRecursive(recursive);
		executorRequest.setOffline(offline);
		executorRequest.setUsePluginRegistry(usePluginRegistry);
		executorRequest.setUpdateSnapshots(updateSnapshots);
		executorRequest.setReactorActive(reactorActive);
		executorRequest.setGlobalChecksumPolicy(globalChecksumPolicy);
		executorRequest.setPluginUpdateOverride(pluginUpdateOverride);
		executorRequest.setActiveProfiles(activeProfiles);
		executorRequest.setInactiveProfiles(inactiveProfiles);
		executorRequest.setReactorFailureBehaviour(reactorFailureBehaviour);
		
		// Fixed settings for unattended runs: no prompts, and errors shown.
		executorRequest.setInteractive(false);
		executorRequest.setShowErrors(true);
		executorRequest.setLoggingLevel(1);
		
		// The base directory comes from the path as given, not the canonical one; a pomFile with
		// no parent component gives null here.
		executorRequest.setBaseDir(pomFile.getParentFile());
		executorRequest.setGoals(goals);
		
		executorRequest.setLocalRepositoryPath(localRepository);
		
		try {
			// Canonicalization can throw IOException, which is wrapped because runMaven declares
			// only GenericBuilderException.
			executorRequest.setPomFile(pomFile.getCanonicalFile());
		} catch (IOException ex) {
			throw new GenericBuilderException(ex.getLocalizedMessage(), ex);
		}

		executor.execute(executorRequest);
	}

	
	/**
	 * Null default: callers either test the result for null or hand it to ObjectHelper together
	 * with their own default.
	 */
	private String getBuildProperty(Properties props, String name) {
		return getBuildProperty(props, name, null);
	}
	
	private String getBuildProperty(Properties props, String name, String def) {
		return BuildPropertiesHelper.getPropertyValue(props, name, def);
	}

	/** Ordered list of property names where tools.jar could reside. */
	private static final String[] JAVA_HOME_PROPS = { "java.home", "jre.home",
			"j2re.home", "jdk.home", "j2sdk.home", "tools.jar" };

	/**
	 * Finds tools.jar.
	 * 
	 * @param props
	 *            build properties
	 * @return file or <code>null</code> if file was not found
	 */
	protected static File findToolsJar(Properties props) {
		// Names are tried in array order and the first hit wins, so a java.home setting takes
		// precedence over an explicit tools.jar property.
		for (String propName : JAVA_HOME_PROPS) {
			File f = findToolsJar(props, propName);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static File findToolsJar(Properties props, String propName) {
		// A build property takes precedence over a JVM system property of the same name.
		String dir = props.getProperty(propName);
		if (dir == null) {
			dir = System.getProperty(propName);
		}
		if (dir == null) {
			return null;
		}

		return findToolsJar(new File(dir));
	}

	protected static final String TOOLS_JAR = "tools.jar";

	/**
	 * Walks upward. A path that is itself a file named tools.jar is returned as is; for a
	 * directory, dir/tools.jar and then dir/lib/tools.jar are checked before the parent is tried.
	 * For example, /opt/jdk/jre checks /opt/jdk/jre/tools.jar and /opt/jdk/jre/lib/tools.jar, then
	 * /opt/jdk/tools.jar and /opt/jdk/lib/tools.jar.
	 */
	private static File findToolsJar(File javaDir) {
		// Null ends the walk once getParentFile has climbed past the root.
		if (javaDir == null) {
			return null;
		}

		if (javaDir.isFile() && TOOLS_JAR.equals(javaDir.getName())) {
			return javaDir;
		}

		// A path that is neither a directory nor tools.jar, including one that does not exist,
		// stops the search here without climbing further.
		if (!javaDir.isDirectory()) {
			return null;
		}

		final File toolsJarInDir = new File(javaDir, TOOLS_JAR);
		if (toolsJarInDir.exists()) {
			return toolsJarInDir;
		}

		final File toolsJarInLibDir = new File(new File(javaDir, "lib"),
				TOOLS_JAR);
		if (toolsJarInLibDir.exists()) {
			return toolsJarInLibDir;
		}

		return findToolsJar(javaDir.getParentFile());
	}
	
}
