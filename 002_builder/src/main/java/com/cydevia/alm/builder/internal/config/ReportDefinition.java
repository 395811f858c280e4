/*
 * Describes one report plugin by group id, artifact id and an XML plugin definition kept as a DOM
 * Element. A transient string form of that Element is computed on first need and reused by
 * writeObject, equals and hashCode. readObject reads the two ids and then parses the written
 * string back into an Element, in the same order writeObject uses.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ReportDefinition implements ICalculationDescriptor.IReportDefinition, Serializable {

	private static final Logger log = Logger.getLogger(ReportDefinition.class);
	private static final long serialVersionUID = 542395389L;
	private String groupId;
	private String artifactId;
	/**
	 * Kept as an Element, so it is serialized by hand as text by writeObject and readObject.
	 */
	private Element pluginDefinition;

	public ReportDefinition(String groupId, String artifactId, Element pluginDefinition) {
		if (artifactId == null)
			throw new IllegalArgumentException("artifactId is null");

		if (pluginDefinition == null)
			throw new IllegalArgumentException("pluginDefinition is null");

		this.groupId = groupId;
		this.artifactId = artifactId;
		this.pluginDefinition = pluginDefinition;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getGroupId() {
		return groupId;
	}

	public Element getPluginDefinition() {
		return pluginDefinition;
	}

	/**
	 * Cached string form of the plugin definition, used for serialization and equality.
	 */
	private transient String pluginDefinitionString = null;

	private String getPluginDefinitionAsString() throws IOException, TransformerException {
		// Computed only once, so changes made to the Element after the first call do not show in
		// the cached text.
		if (this.pluginDefinitionString == null) {
			this.pluginDefinitionString = DOMHelper.writeElement(pluginDefinition);
		}
		return this.pluginDefinitionString;
	}
	
	private String getPluginDefinitionAsStringNoException() {
		try {
			return getPluginDefinitionAsString();
		} catch (Exception e) {
			log.error("Unable to convert Element to String: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Must read groupId, artifactId and the definition text in the order writeObject writes them.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		try {
			Field f = this.getClass().getDeclaredField("groupId");
			f.setAccessible(true);
			f.set(this, stream.readObject());

			f = this.getClass().getDeclaredField("artifactId");
			f.setAccessible(true);
			f.set(this, stream.readObject());

			f = this.getClass().getDeclaredField("pluginDefinition");
			f.setAccessible(true);
			// Turns the written text back into an Element; a parse failure that is not an
			// IOException or runtime exception is wrapped below.
			f.set(this, DOMHelper.parseElement((String) stream.readObject()));

		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw (IOException) new IOException("Unexpected exception: " + e.getMessage())
					.initCause(e);
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		try {
			stream.writeObject(this.groupId);
			stream.writeObject(this.artifactId);
			stream.writeObject(this.getPluginDefinitionAsString());
		} catch (TransformerException e) {
			throw (IOException) new IOException("Unexpected exception: " + e.getMessage())
					.initCause(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof ReportDefinition) {
			ReportDefinition asBuildDescriptor = (ReportDefinition) obj;
			// Definitions are compared by their string form, so distinct Element objects with the
			// same serialized XML are equal.
			if (ObjectUtils.equalsWithNull(this.artifactId, asBuildDescriptor.artifactId)
					&& ObjectUtils.equalsWithNull(this.groupId, asBuildDescriptor.groupId)
					&& ObjectUtils.equalsWithNull(this.getPluginDefinitionAsStringNoException(),
							asBuildDescriptor.getPluginDefinitionAsStringNoException())) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = 0;
		int hashCode = 0;
		if (this.artifactId != null) {
			hashCode = this.artifactId.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.groupId != null) {
			hashCode = this.groupId.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}

		// hashed by string form to stay consistent with equals
		String definitionString = this.pluginDefinition != null ? getPluginDefinitionAsStringNoException()
				: null;
		if (definitionString != null) {
			hashCode = definitionString.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}

}
