/*
 * Holds, as a plain mutable bean, the settings and environment for a single Maven execution.
 * Setters store values without checks and getters return the stored objects directly. Lists, the
 * array and the map are therefore shared with the caller, and later changes on either side are
 * visible to both.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class contains everything we need to execute builds.
 */
public final class MavenExecutorRequest {

	// 1.) Config values 
	
	private File pluginRegistryPath;

	/**
	 * Like every reference field here, this stays null until its setter is called.
	 */
	private File userSettingsPath;

	/**
	 * Primitive flags such as this one default to false when never set.
	 */
	private boolean toolsJarInclusion;

	private boolean interactive;

	private boolean offline;

	private boolean usePluginRegistry;
	
	/**
	 * Unlike the other flags this one is a Boolean object, so it can also be null. Callers must
	 * check for null before using it as a boolean.
	 */
	private Boolean pluginUpdateOverride;
	
	// 2.) Environment values
	
	private File baseDir;

	/**
	 * The same list instance passed to setGoals is returned, not a copy.
	 */
	private List<String> goals;

	private File localRepositoryPath;

	/**
	 * The setter's parameter is named systemProperties, but the value is stored and returned as-is
	 * under properties.
	 */
	private Properties properties;

	private String reactorFailureBehaviour;

	private boolean recursive;

	private boolean reactorActive;

	private File pomFile;

	private boolean showErrors;

	private List<String> activeProfiles;

	private List<String> inactiveProfiles;

	/**
	 * Defaults to 0 when never set, and any int is accepted.
	 */
	private int loggingLevel;

	private boolean updateSnapshots; 

	private String globalChecksumPolicy;
	
	/**
	 * A free-form map, keyed by name, holding arbitrary values for the execution.
	 */
	private Map<String, Object> contextData;
	
	/**
	 * The array is kept by reference, so changes to its elements by the caller after
	 * setActiveBundles are seen here.
	 */
	private String[] activeBundles;
	
	/**
	 * The logger that receives output for this execution, held until replaced.
	 */
	private ILogger logger;

	public File getPluginRegistryPath() {
		return pluginRegistryPath;
	}

	public void setPluginRegistryPath(File pluginRegistryPath) {
		this.pluginRegistryPath = pluginRegistryPath;
	}

	public File getUserSettingsPath() {
		return userSettingsPath;
	}

	public void setUserSettingsPath(File userSettingsPath) {
		this.userSettingsPath = userSettingsPath;
	}

	public boolean isToolsJarInclusion() {
		return toolsJarInclusion;
	}

	public void setToolsJarInclusion(boolean toolsJarInclusion) {
		this.toolsJarInclusion = toolsJarInclusion;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isUsePluginRegistry() {
		return usePluginRegistry;
	}

	public void setUsePluginRegistry(boolean usePluginRegistry) {
		this.usePluginRegistry = usePluginRegistry;
	}

	public Boolean getPluginUpdateOverride() {
		return pluginUpdateOverride;
	}

	public void setPluginUpdateOverride(Boolean pluginUpdateOverride) {
		this.pluginUpdateOverride = pluginUpdateOverride;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDirectory) {
		this.baseDir = baseDirectory;
	}

	public List<String> getGoals() {
		return goals;
	}

	public void setGoals(List<String> goals) {
		this.goals = goals;
	}

	public File getLocalRepositoryPath() {
		return localRepositoryPath;
	}

	public void setLocalRepositoryPath(File localRepositoryPath) {
		this.localRepositoryPath = localRepositoryPath;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties systemProperties) {
		this.properties = systemProperties;
	}

	public String getReactorFailureBehaviour() {
		return reactorFailureBehaviour;
	}

	public void setReactorFailureBehaviour(String reactorFailureBehaviour) {
		this.reactorFailureBehaviour = reactorFailureBehaviour;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isReactorActive() {
		return reactorActive;
	}

	public void setReactorActive(boolean reactorActive) {
		this.reactorActive = reactorActive;
	}

	public File getPomFile() {
		return pomFile;
	}

	public void setPomFile(File pomFile) {
		this.pomFile = pomFile;
	}

	public boolean isShowErrors() {
		return showErrors;
	}

	public void setShowErrors(boolean showErrors) {
		this.showErrors = showErrors;
	}

	public List<String> getActiveProfiles() {
		return activeProfiles;
	}

	public void setActiveProfiles(List<String> activeProfiles) {
		this.activeProfiles = activeProfiles;
	}

	public List<String> getInactiveProfiles() {
		return inactiveProfiles;
	}

	public void setInactiveProfiles(List<String> inactiveProfiles) {
		this.inactiveProfiles = inactiveProfiles;
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public boolean isUpdateSnapshots() {
		return updateSnapshots;
	}

	public void setUpdateSnapshots(boolean updateSnapshots) {
		this.updateSnapshots = updateSnapshots;
	}

	public String getGlobalChecksumPolicy() {
		return globalChecksumPolicy;
	}

	public void setGlobalChecksumPolicy(String globalChecksumPolicy) {
		this.globalChecksumPolicy = globalChecksumPolicy;
	}

	public Map<String, Object> getContextData() {
		return contextData;
	}

	public void setContextData(Map<String, Object> contextData) {
		this.contextData = contextData;
	}

	public String[] getActiveBundles() {
		return activeBundles;
	}

	public void setActiveBundles(String[] activeBundles) {
		this.activeBundles = activeBundles;
	}

	public ILogger getLogger() {
		return logger;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}
		
}
