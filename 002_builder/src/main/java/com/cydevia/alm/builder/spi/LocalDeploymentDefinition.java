package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.Serializable;

public final class LocalDeploymentDefinition implements ILocalDeploymentDefinition, Serializable {

	/**
	 * Changing this breaks deserialization of stored definitions.
	 */
	private static final long serialVersionUID = 897376354L;

	private final ILocation sourceLocation;
	private final File targetDirectory;
	private final boolean recursive;

	/**
	 * Both the location and the directory are required, so equals and hashCode need no null
	 * checks.
	 */
	public LocalDeploymentDefinition(ILocation sourceLocation, File targetDirectory, boolean recursive) {
		if (sourceLocation == null) {
			throw new IllegalArgumentException("sourceLocation is null");
		}
		if (targetDirectory == null) {
			throw new IllegalArgumentException("targetDirectory is null");
		}
		this.sourceLocation = sourceLocation;
		this.targetDirectory = targetDirectory;
		this.recursive = recursive;
	}

	/**
	 * Location to be deployed; it may be file, empty location, or directory.
	 * If folder should be deployed recursively depends on the property recursive.
	 * The sourceLocation may not exist (i.e. it may conform to focible deletion of
	 * local artifact).
	 */
	public ILocation getSourceLocation() {
		return sourceLocation;
	}

	/**
	 * Path to folder where sourceLocation should be copied.
	 */
	public File getTargetDirectory() {
		return targetDirectory;
	}

	/**
	 * If sourceLocation is a folder then recursive is used as telling if
	 * folders should be recursed. It is advised to not use recursion and
	 * supply either non-recursive folder or files, so it is possible to
	 * preserve bundled files, as building system is able to recurse the
	 * subresources.
	 */
	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof LocalDeploymentDefinition) {
			LocalDeploymentDefinition other = (LocalDeploymentDefinition)obj;
			// All three fields take part in equality.
			if (sourceLocation.equals(other.sourceLocation)
				&& targetDirectory.equals(other.targetDirectory)
				&& recursive == other.recursive) {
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
		// The recursive flag is left out of the hash. Definitions that differ only in that flag
		// collide but stay unequal, which keeps the contract.
		return
			sourceLocation.hashCode()
			^ targetDirectory.hashCode();
	}

	@Override
	public String toString() {
		// Multi-line output meant for logs.
		return "LocalDeploymentDefinition["
			+ "\n\tsourceLocation: " + sourceLocation
			+ "\n\ttargetDirectory: " + targetDirectory
			+ "\n\trecursive: " + recursive
			+ "\n]";
	}

}
