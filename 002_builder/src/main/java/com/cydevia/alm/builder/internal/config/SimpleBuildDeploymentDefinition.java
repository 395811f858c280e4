/*
 * Describes deploying files from a local directory into a relative target folder, filtered by
 * inclusion and exclusion patterns and an optional default-excludes setting, with a move flag. The
 * constructor checks its arguments and stores the label and move flag together as one encoded
 * label. The label and move getters decode it once into transient fields. equals compares all six
 * stored fields, while hashCode uses five of them.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.Serializable;

public final class SimpleBuildDeploymentDefinition implements
		IBuildDescriptor.ISimpleBuildDeploymentDefinition, Serializable {

	private static final long serialVersionUID = 448478964634L;

	private final String label;
	private final ILocation targetFolder;
	private final File localDirectory;
	private final String inclusionPatterns;
	private final String exclusionPatterns;
	private final boolean usingDefaultExcludes;

	public SimpleBuildDeploymentDefinition(String label, ILocation targetFolder, boolean move,
			File localDirectory, String inclusionPatterns, String exclusionPatterns,
			boolean usingDefaultExcludes) {

		if (label == null)
			throw new IllegalArgumentException("label is null");

		if (targetFolder == null)
			throw new IllegalArgumentException("targetFolder is null");

		// Absolute target folders are rejected, so every stored folder is relative.
		if (!targetFolder.isRelative())
			throw new IllegalArgumentException("Target folder " + targetFolder
					+ " is not relative");

		// Only the label, folder and local directory are required; the pattern strings may be
		// null.
		if (localDirectory == null)
			throw new IllegalArgumentException("localDirectory is null");

		// Only this encoded string is stored, so the move flag is serialized as part of the label.
		this.label = BuildDeploymentDefinitionHelper.constructUnrealLabel(label, move);
		this.targetFolder = targetFolder;
		this.localDirectory = localDirectory;
		this.inclusionPatterns = inclusionPatterns;
		this.exclusionPatterns = exclusionPatterns;
		this.usingDefaultExcludes = usingDefaultExcludes;
	}

	/**
	 * These fields are transient and are null and false after deserialization, so ensureRealValues
	 * fills them again on first use.
	 */
	private transient String realLabel = null;
	private transient boolean realMove;

	private void ensureRealValues() {
		// A null realLabel marks the values as not yet decoded; both are set together from the
		// same encoded label.
		if (realLabel == null) {
			realLabel = BuildDeploymentDefinitionHelper.getRealLabel(label);
			realMove = BuildDeploymentDefinitionHelper.getRealMove(label);
		}
	}

	public String getExclusionPatterns() {
		return exclusionPatterns;
	}

	public String getInclusionPatterns() {
		return inclusionPatterns;
	}

	public File getLocalDirectory() {
		return localDirectory;
	}

	public boolean isUsingDefaultExcludes() {
		return usingDefaultExcludes;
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

		if (obj instanceof SimpleBuildDeploymentDefinition) {
			SimpleBuildDeploymentDefinition asBuildDescriptor = (SimpleBuildDeploymentDefinition) obj;
			// Compares the encoded label, so a change to the move flag alone makes two definitions
			// unequal.
			if (ObjectUtils.equalsWithNull(this.exclusionPatterns,
					asBuildDescriptor.exclusionPatterns)
					&& ObjectUtils.equalsWithNull(this.inclusionPatterns,
							asBuildDescriptor.inclusionPatterns)
					&& ObjectUtils.equalsWithNull(this.label, asBuildDescriptor.label)
					&& ObjectUtils.equalsWithNull(this.localDirectory,
							asBuildDescriptor.localDirectory)
					&& ObjectUtils.equalsWithNull(this.targetFolder, asBuildDescriptor.targetFolder)
					&& this.usingDefaultExcludes == asBuildDescriptor.usingDefaultExcludes) {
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
		// usingDefaultExcludes is left out of the hash; equal objects still get equal hashes,
		// because equals only adds a condition to it.
		int result = 0;
		int hashCode = 0;
		// XORs the non-null field hashes; the zero tests only skip an XOR that would leave result
		// unchanged.
		if (this.exclusionPatterns != null) {
			hashCode = this.exclusionPatterns.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.inclusionPatterns != null) {
			hashCode = this.inclusionPatterns.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.label != null) {
			hashCode = this.label.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.localDirectory != null) {
			hashCode = this.localDirectory.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.targetFolder != null) {
			hashCode = this.targetFolder.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}
}
