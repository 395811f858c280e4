/*
 * Tests build artifacts against selectors whose group id, artifact id and repository tag are
 * patterns. The public overloads unpack artifacts and selector collections down to a single
 * private check of one pattern against one value.
 */
package com.cydevia.alm.builder.util;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;

import java.util.Collection;
import java.util.Iterator;

public class BuildArtifactMatcher {
	
	private BuildArtifactMatcher() {
		
	}
	
	public static boolean matches(IBuildArtifactSelector selector, IBuildArtifact artifact) {
		return matches(selector, artifact.getGroupId(), artifact.getArtifactId(), artifact.getRepositoryTag());
	}
	
	public static boolean matches(Collection selectors, IBuildArtifact artifact) {
		return matches(selectors, artifact.getGroupId(), artifact.getArtifactId(), artifact.getRepositoryTag());
	}

	/**
	 * A null group or artifact pattern is widened to "*", but a null repository tag pattern is
	 * not, so it matches only a null tag.
	 */
	public static boolean matches(IBuildArtifactSelector selector, String groupId, String artifactId, String repoTag) {
		String groupIdPattern = selector.getGroupId();
		if (groupIdPattern == null) {
			groupIdPattern = "*";
		}
		String artifactIdPattern = selector.getArtifactId();
		if (artifactIdPattern == null) {
			artifactIdPattern = "*";
		}
		String repoTagPattern = selector.getRepositoryTag();
		if (matches(groupIdPattern, groupId) && matches(artifactIdPattern, artifactId) && matches(repoTagPattern, repoTag)) {
			return true;
		}
		return false;
	}

	/**
	 * An empty collection accepts every artifact; otherwise one matching selector is enough.
	 */
	public static boolean matches(Collection selectors, String groupId, String artifactId, String repoTag) {
		if (selectors.isEmpty()) {
			return true;
		}
		for (Iterator iter = selectors.iterator(); iter.hasNext();) {
			IBuildArtifactSelector sel = (IBuildArtifactSelector) iter.next();
			if (matches(sel, groupId, artifactId, repoTag)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * "*" matches anything, null included, and a trailing "*" makes a prefix test, so "com.cy*"
	 * matches "com.cydevia.maven"; a "*" elsewhere is literal, so "a*b" equals only "a*b".
	 */
	private static boolean matches(String pattern, String value) {
		if ("*".equals(pattern)) {
			return true;
		}
		if (pattern == null || value == null) {
			if (pattern == value) {
				return true;
			}
			return false;
		}
		if (pattern.endsWith("*")) {
			return value.startsWith(pattern.substring(0, pattern.length() -1));
		}
		return pattern.equals(value);
	}
}
