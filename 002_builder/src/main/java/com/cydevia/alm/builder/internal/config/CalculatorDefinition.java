/*
 * Describes one custom calculator plugin by group id, artifact id and an XML plugin definition.
 * The constructor converts the definition element to a string right away, and getPluginDefinition
 * parses it back, so a serialized instance carries only strings. The custom writeObject and
 * readObject methods write and read the three values in one fixed order. Equality and hashing use
 * those same three values, with the definition compared as text.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.ICustomCalculationDescriptor;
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

public class CalculatorDefinition implements ICustomCalculationDescriptor.ICalculatorDefinition,
		Serializable {

	private static final Logger log = Logger.getLogger(CalculatorDefinition.class);
	private static final long serialVersionUID = 376276472476L;
	private String groupId;
	private String artifactId;
	/**
	 * Holds the serialized XML text rather than the Element, so serialization, equals and hashCode
	 * all work on a plain string.
	 */
	private String pluginDefinition;

	public CalculatorDefinition(String groupId, String artifactId, Element pluginDefinition) {
		if (artifactId == null)
			throw new IllegalArgumentException("artifactId is null");

		if (pluginDefinition == null)
			throw new IllegalArgumentException("pluginDefinition is null");

		this.groupId = groupId;
		this.artifactId = artifactId;

		// If conversion fails, the error is only logged: the object is still built, with this
		// field left null.
		try {
			this.pluginDefinition = DOMHelper.writeElement(pluginDefinition);
		} catch (Exception e) {
			log.error("Unable to convert Element to String: " + e.getMessage(), e);
		}
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getGroupId() {
		return groupId;
	}

	public Element getPluginDefinition() {

		// Parses the stored text again on every call, and on any failure logs it and returns null.
		try {
			return DOMHelper.parseElement(pluginDefinition);
		} catch (Exception e) {
			log.error("Unable to convert String to Element: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * String form of the plugin definition, used for serialization and equality.
	 */
	private String getPluginDefinitionAsString() throws IOException, TransformerException {
		// Returns the stored text as it is; the declared exceptions are never thrown by this body.
		return this.pluginDefinition;
	}
	
	private String getPluginDefinitionAsStringNoException() {
		try {
			return getPluginDefinitionAsString();
		} catch (Exception e) {
			log.error("Unable to convert Element to String: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reads groupId, artifactId and the definition string in exactly the order writeObject writes
	 * them, so the two methods must change together.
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
			f.set(this, stream.readObject());

		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw (IOException) new IOException("Unexpected exception: " + e.getMessage()).initCause(e);
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		try {
			stream.writeObject(this.groupId);
			stream.writeObject(this.artifactId);
			stream.writeObject(this.getPluginDefinitionAsString());
		} catch (TransformerException e) {
			throw (IOException) new IOException("Unexpected exception: " + e.getMessage()).initCause(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof CalculatorDefinition) {
			CalculatorDefinition asBuildDescriptor = (CalculatorDefinition) obj;
			// Definitions are compared by their text, so two elements that serialize to the same
			// string count as equal.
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
		// XORs the non-null field hashes; the zero test only skips an XOR that would leave result
		// unchanged, and a groupId equal to the artifactId cancels both out, leaving only the
		// definition's hash.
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

		if (this.pluginDefinition != null) {
			hashCode = this.pluginDefinition.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}

}
