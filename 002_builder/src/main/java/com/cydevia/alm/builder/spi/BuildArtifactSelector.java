package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Simple data object
 */
public final class BuildArtifactSelector implements IBuildArtifactSelector, Serializable {
	
	/**
	 * Changing this breaks deserialization of stored selectors.
	 */
	private static final long serialVersionUID = 183357685473L;
	
	private final String groupId;
	private final String artifactId;
	private final String repositoryTag;
	
	/**
	 * Constructs BuildArtifactSelector instance
	 * @param groupId build artifact groupId to select or <code>null</code> if the selector accepts any groupId
	 * @param artifactId build artifact artifactId to select or <code>null</code> if the selector accepts any artifactId
	 * @param repositoryTag build artifact repository tag to select or <code>null</code> if the selector does not selects repository tag
	 */
	public BuildArtifactSelector(String groupId, String artifactId, String repositoryTag) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.repositoryTag = repositoryTag;
	}
	
	public String getArtifactId() {
		return artifactId;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getRepositoryTag() {
		return repositoryTag;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof BuildArtifactSelector) {
			BuildArtifactSelector other = (BuildArtifactSelector)obj;
			if (ObjectUtils.equalsWithNull(groupId, other.groupId)
				&& ObjectUtils.equalsWithNull(artifactId, other.artifactId)
				&& ObjectUtils.equalsWithNull(repositoryTag, other.repositoryTag)) {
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
		// XOR of the part hashes, so equal selectors hash equally; swapped values such as
		// ("a","b") and ("b","a") give the same hash.
		int hash = 0;
		if (groupId != null) {
			hash ^= groupId.hashCode();
		}
		if (artifactId != null) {
			hash ^= artifactId.hashCode();
		}
		if (repositoryTag != null) {
			hash ^= repositoryTag.hashCode();
		}
		return hash;
	}
	
	/**
	 * Converts selector represented as String to BuildArtifactSelector instance.
	 * It parses the string for groupId, artifactId and repositoryTag strings
	 * delimited by ':' character. The artifactId and repositoryTag parts may be
	 * missing, in that case a wildcard "*" is used for them.
	 * @param selectorStr object to be parsed
	 * @return parsed selector
	 * @throws IllegalArgumentException if selectorStr is <code>null</code>
	 * @throws IllegalArgumentException if selector string is malformed
	 */
	public static BuildArtifactSelector fromString(String selectorStr) {
		if (selectorStr == null) {
			throw new IllegalArgumentException("selectorStr is null");
		}
		String groupId, artifactId = "*", repoTag = "*";
		String[] parts = selectorStr.split(":");
		if (parts.length > 3) {
			throw new IllegalArgumentException("unparseable build artifact selector: " + selectorStr);
		}
		groupId = parts[0];
		if (parts.length > 1) {
			artifactId = parts[1];
		}
		if (parts.length == 3) {
			repoTag = parts[2];
		}
		return new BuildArtifactSelector(groupId, artifactId, repoTag);
	}

	@Override
	public String toString() {
		// Null parts print as "null", not "*".
		return groupId + ":" + artifactId + ":" + repositoryTag;
	}

}
