package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.ICalculationDescriptor;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class BuildPropertiesHelper {

	/**
	 * The current prefix, looked up before the old one.
	 */
	private static final String BUILD_PROPERTY_PREFIX = "cydevia.build.";

	private static final String BUILD_PROPERTY_PREFIX_OLD = "build-config-";
	
	private static final String ATTACHED_KEY_PROPERTIES = "properties";

	private BuildPropertiesHelper() {
	}

	/**
	 * Completes property name with prefix used in Cydevia builder.
	 *
	 * @param name property name
	 * @return name with cydevia.build prefix
	 * @throws IllegalArgumentException if name is <code>null</code>
	 */
	public static String getFullPropertyName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		return BUILD_PROPERTY_PREFIX + name;
	}

	/**
	 * Gets property value from passed properties
	 * @param props property set
	 * @param name property name (full or abbreviated) to get
	 * @return property value or <code>null</code> if there is none
	 * @throws IllegalArgumentException if props or name is <code>null</code>
	 */
	public static String getPropertyValue(Properties props, String name) {
		if (props == null) {
			throw new IllegalArgumentException("props is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		return getPropertyValue(props, name, null);
	}

	/**
	 * Gets property value from passed properties
	 * @param props property set
	 * @param name property name (full or abbreviated) to get
	 * @param def default value used if there is no value
	 * @return property value or def if there is none
	 * @throws IllegalArgumentException if props or name is <code>null</code>
	 */
	public static String getPropertyValue(Properties props, String name, String def) {
		if (props == null) {
			throw new IllegalArgumentException("props is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		String value;
		// The current prefix wins when both prefixed forms are set; e.g. name "x" reads
		// "cydevia.build.x", then "build-config-x".
		value = props.getProperty(BUILD_PROPERTY_PREFIX + name);
		if (value == null) {
			value = props.getProperty(BUILD_PROPERTY_PREFIX_OLD + name);
		}
		if (value == null) {
			value = def;
		}
		return value;
	}

	/**
	 * Gathers property data - JVM system properties starting with a build property prefix, build properties
	 * of configuration descriptor (if specified) and calculation properties of calculation descriptor
	 * (if specified). If two or more properties with the same name obtained then the value of the last found one is used.
	 * @param buildArtifact build artifact that the configuration descriptor and the calculation descriptor belongs to
	 * @param buildDescriptorName configuration descriptor local name
	 * @param calculationDescriptorName calculation descriptor local name
	 * @param additionalProperties additional properties to be included in the returned value
	 * @return properties map
	 * @throws IllegalArgumentException if buildArtifact is <code>null</code>
	 * @throws IllegalArgumentException if buildDescriptorName or caluclationDescriptorName is not <code>null</code>
	 * and artifact does not define descriptor with that name
	 */
	public static Properties getProperties(IBuildArtifact buildArtifact, String buildDescriptorName, String calculationDescriptorName, Properties additionalProperties) {
		if (buildArtifact == null) {
			throw new IllegalArgumentException("buildArtifact is null");
		}
		// Later sources override earlier ones: system properties, then build descriptor, then
		// calculation descriptor, then additionalProperties.
		Properties props = new Properties();
		for (Iterator iter = System.getProperties().entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			// The casts assume system property keys and values are Strings; a non-String entry
			// throws ClassCastException.
			String propName = (String)entry.getKey();
			String propValue = (String)entry.getValue();
			if (isBuildProperty(propName)) {
				props.put(propName, propValue);
			}
		}
		if (buildDescriptorName != null) {
			IBuildDescriptor buildDescriptor = buildArtifact.getBuildDescriptor(buildDescriptorName);
			if (buildDescriptor == null) {
				throw new IllegalArgumentException("Unknown build descriptor " + buildDescriptorName);
			}
			props.putAll(buildDescriptor.getBuildDefinition().getBuildProperties());
		}
		if (calculationDescriptorName != null) {
			ICalculationDescriptor calculationDescriptor = buildArtifact.getCalculationDescriptorWithExtensions(calculationDescriptorName);
			if (calculationDescriptor == null) {
				throw new IllegalArgumentException("Unknown calculation descriptor " + calculationDescriptorName);
			}
			props.putAll(calculationDescriptor.getCalculationProperties());
		}
		if (additionalProperties != null) {
			props.putAll(additionalProperties);
		}
		return props;
	}

	/**
	 * Gets props stored in ctxArtifact if any, otherwise gathers properties
	 * calling {@link #getProperties(IBuildArtifact, String, String, Properties)}
	 *
	 * @param ctxArtifact context
	 * @param buildDescriptorName configuration descriptor local name
	 * @param calculationDescriptorName calculation descriptor local name
	 * @param additionalProperties additional properties to be included in the returned value
	 * @return properties map
	 * @throws IllegalArgumentException if ctxArtifact is <code>null</code>
	 */
	public static Properties gatherProperties(IContextualBuildArtifact ctxArtifact, String buildDescriptorName, String calculationDescriptorName, Properties additionalProperties) {
		if (ctxArtifact == null) {
			throw new IllegalArgumentException("ctxArtifact is null");
		}
		// Cached per contextual artifact: once stored, later calls return the same object and
		// ignore their own descriptor names and additional properties.
		Properties props = (Properties)ctxArtifact.getAttachedValue(ATTACHED_KEY_PROPERTIES);
		if (props == null) {
			props = getProperties(ctxArtifact.getBuildArtifact(), buildDescriptorName, calculationDescriptorName, additionalProperties);
			ctxArtifact.addAttachedValue(ATTACHED_KEY_PROPERTIES, props);
		}
		return props;
	}

	/**
	 * Gets props stored in ctxArtifact
	 *
	 * @param ctxArtifact context
	 * @return stored properties or <code>null</code> if there are none
	 * @throws IllegalArgumentException if ctxArtifact is <code>null</code>
	 */
	public static Properties getProperties(IContextualBuildArtifact ctxArtifact) {
		if (ctxArtifact == null) {
			throw new IllegalArgumentException("ctxArtifact is null");
		}
		return (Properties)ctxArtifact.getAttachedValue(ATTACHED_KEY_PROPERTIES);
	}

	/**
	 * True for either the current or the old prefix; a null name throws.
	 */
	public static boolean isBuildProperty(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (!name.startsWith(BUILD_PROPERTY_PREFIX) && !name.startsWith(BUILD_PROPERTY_PREFIX_OLD)) {
			return false;
		}
		return true;
	}

}
