/*
 * Describes deploying a derived build output into a relative target folder under a name, with a
 * move flag. The constructor checks its arguments and stores the label and move flag together as
 * one encoded label string. The getters decode that string once into transient fields, while
 * equals and hashCode compare the encoded form.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;

public final class DerivedBuildDeploymentDefinition implements
		IBuildDescriptor.IDerivedBuildDeploymentDefinition, Serializable {

	private static final long serialVersionUID = 3583653764876L;

	private final String label;
	private final ILocation targetFolder;
	private final String name;

	public DerivedBuildDeploymentDefinition(String label, ILocation targetFolder, boolean move,
			String name) {

		if (label == null)
			throw new IllegalArgumentException("label is null");

		if (targetFolder == null)
			throw new IllegalArgumentException("targetFolder is null");

		// Absolute target folders are rejected, so every stored folder is relative.
		if (!targetFolder.isRelative())
			throw new IllegalArgumentException("Target folder " + targetFolder
					+ " is not relative");

		if (name == null)
			throw new IllegalArgumentException("name is null");

		// Only this encoded string is kept, so the move flag survives serialization through the
		// label alone.
		this.label = BuildDeploymentDefinitionHelper.constructUnrealLabel(label, move);
		this.targetFolder = targetFolder;
		this.name = name;
	}

	/**
	 * These fields are transient and are null and false after deserialization, so ensureRealValues
	 * decodes them again on first use.
	 */
	private transient String realLabel = null;
	private transient boolean realMove;

	private void ensureRealValues() {
		// A null realLabel marks the values as not yet decoded; both values are filled together so
		// they stay in step.
		if (realLabel == null) {
			realLabel = BuildDeploymentDefinitionHelper.getRealLabel(label);
			realMove = BuildDeploymentDefinitionHelper.getRealMove(label);
		}
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		ensureRealValues();
		return realLabel;
	}

	public boolean isMove() {
		ensureRealValues();
		return realMove;
	}

	public ILocation getTargetFolder() {
		return targetFolder;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof DerivedBuildDeploymentDefinition) {
			DerivedBuildDeploymentDefinition asBuildDescriptor = (DerivedBuildDeploymentDefinition) obj;
			// Compares the encoded label, so two definitions with the same label but different
			// move flags are not equal.
			if (ObjectUtils.equalsWithNull(this.label, asBuildDescriptor.label)
					&& ObjectUtils.equalsWithNull(this.name, asBuildDescriptor.name)
					&& ObjectUtils.equalsWithNull(this.targetFolder, asBuildDescriptor.targetFolder)) {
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
		// XORs the non-null field hashes; the zero tests only skip an XOR that would leave result
		// unchanged.
		if (this.label != null) {
			hashCode = this.label.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.name != null) {
			hashCode = this.name.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.targetFolder != null) {
			hashCode = this.targetFolder.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}

}
