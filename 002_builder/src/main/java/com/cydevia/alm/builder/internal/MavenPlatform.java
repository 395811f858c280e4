package com.cydevia.alm.builder.internal;

import com.cydevia.core.util.classloading.IBundleActivator;

import java.util.Map;

/**
 * This class provides access to platform services provided by Cydevia.
 */
public final class MavenPlatform {

	/**
	 * Static access only; no instances.
	 */
	private MavenPlatform() {
		super();
	}

	// BundleActivator
	
	/**
	 * Current bundle activator.
	 */
	
	private static ThreadLocal bundleActivators = new ThreadLocal();
	
	static void setThreadBundleActivator(IBundleActivator activator) {
		bundleActivators.set(activator);
	}
	
	/**
	 * Returns the currently used {@link com.cydevia.core.util.classloading.IBundleActivator}
	 * representing the Cydevia environment.
	 * 
	 * @return an {@link com.cydevia.core.util.classloading.IBundleActivator}
	 */
	public static IBundleActivator getBundleActivator() {
		return (IBundleActivator) bundleActivators.get();
	}
	
	// Context data
	
	/**
	 * Key for name of current build {@link ILogger} object.
	 * 
	 * @see #getContextData(String)
	 */
	public static final String CONTEXT_DATA_LOGGER = "logger";
	
	/**
	 * Key for current {@link IJob}.
	 * 
	 * @see #getContextData(String)
	 */
	public static final String CONTEXT_DATA_JOB = "job";

	/**
	 * Key for currently executed {@link IBuild}.
	 * 
	 * @see #getContextData(String)
	 */
	public static final String CONTEXT_DATA_BUILD = "build";
	
	/**
	 * Key for {@link IBuildArtifactFinder} for current execution path.
	 * 
	 * @see #getContextData(String)
	 * @see IBuildArtifactFinder
	 */
	public static final String CONTEXT_DATA_BUILD_ARTIFACT_FINDER = "buildArtifactFinder";

	/**
	 * Data attached to the build execution context.
	 */
	private static ThreadLocal contextData = new ThreadLocal();
	
	/**
	 * Stores the map reference for the calling thread only; it stays until replaced, so callers
	 * that reuse threads should reset it.
	 */
	static void setContextData(Map data) {
		contextData.set(data);
	}
	
	/**
	 * Retrieves execution context data for the current build.
	 * 
	 * <table border=1>
	 * 	<tr bgcolor=lightblue>
	 * 		<td>Key</td>
	 * 		<td>Type</td>
	 *			<td>Description</td>
	 *	</tr>
	 *	<tr>
	 *		<td>{@link #CONTEXT_DATA_LOGGER}</td>
	 *		<td>{@link ILogger}</td>
	 *		<td>Current (plain-old) Cydevia logger.</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #CONTEXT_DATA_BUILD}</td>
	 * 		<td>{@link IBuild}</td>
	 * 		<td>Current build</td>
	 * 	</tr>
	 * 	<tr>
	 * 		<td>{@link #CONTEXT_DATA_BUILD_ARTIFACT_FINDER}</td>
	 * 		<td>{@link IBuildArtifactFinder}</td>
	 * 		<td>the build artifact finder for the current execution context</td>
	 * 	</tr>
	 * </table>
	 * <p>
	 * 
	 * @param key
	 * 			name of value to retrieve
	 * @return context data or <code>null</code> if not defined
	 * @throws IllegalArgumentException if <code>key</code> is <code>null</code>
	 */
	public static Object getContextData(String key) {
		// A null key is rejected up front, even when no context data is set for the thread.
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		Map data = (Map) contextData.get();
		// No data set on this thread yields null for every key rather than an error.
		if (data == null) {
			return null;
		}
		return data.get(key);
	}
}
