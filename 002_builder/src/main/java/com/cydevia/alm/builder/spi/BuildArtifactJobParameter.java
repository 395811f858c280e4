/*
 * Defines a job parameter whose value is a build artifact and converts raw input into one through
 * the builder service. convertValue passes artifacts and null through, turns a selector or a
 * "group:artifact[:tag]" string into a selector, and asks the builder for matching artifacts. One
 * match is returned directly. Several are narrowed to the one whose context id equals the job
 * unit's scope id. No match, or more than one in that scope, throws IllegalArgumentException.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.spi.AbstractJobParameter;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Iterator;

public class BuildArtifactJobParameter extends AbstractJobParameter {

	private final IBuilderService builder;
	private final IJobUnit unit;

	public BuildArtifactJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label, IBuilderService builder, IJobUnit unit) {
		super(group, name, label, new JobParameterPrimitiveType("Build artifact", IBuildArtifact.class));
		if (builder == null) {
			throw new IllegalArgumentException("builder is null");
		}
		this.builder = builder;
		this.unit = unit;
	}

	@Override
	public Object convertValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof IBuildArtifact) {
			return value;
		}
		final IBuildArtifactSelector sel;
		if (value instanceof IBuildArtifactSelector) {
			sel = (IBuildArtifactSelector)value;
		} else {
			// Any other value is parsed from its toString; e.g. " g : a : " splits to "g ", " a ",
			// " " and becomes group "g", artifact "a" and a null tag because the blank tag is
			// trimmed to empty. A lone "g" or an empty string gives one part and throws, and parts
			// after the third are ignored.
			final String str = value.toString();
			final String[] comps = str.split(":");
			if (comps.length < 2) {
				throw new IllegalArgumentException("Invalid artifact selector " + str);
			}
			final String groupId = comps[0].trim();
			final String artifactId = comps[1].trim();
			String repositoryTag = null;
			if (comps.length > 2) {
				repositoryTag = comps[2].trim();
				if (repositoryTag.length() == 0) {
					repositoryTag = null;
				}
			}
			final String capturedRepositoryTag = repositoryTag;
			sel = new IBuildArtifactSelector() {
				public String getRepositoryTag() {
					return capturedRepositoryTag;
				}
				public String getGroupId() {
					return groupId;
				}
				public String getArtifactId() {
					return artifactId;
				}
			};
		}
		// With no unit or no scope, scopeId stays null, so when there are several matches equals
		// never holds and the call ends in the unknown-artifact error.
		IContextId scopeId = null;
		if (unit != null) {
			IContext scope = unit.getScope();
			if (scope != null) {
				scopeId = scope.getId();
			}
		}
		Collection artifacts = builder.findBuildArtifacts(sel);
		if (artifacts.isEmpty()) {
			throw new IllegalArgumentException("Unknown build artifact " + selectorToString(sel));
		}
		if (artifacts.size() == 1) {
			return CollectionsUtil.getFirst(artifacts);
		}
		IBuildArtifact ret = null;
		// Checks every match instead of stopping at the first, so a second artifact in the same
		// scope is reported as ambiguous.
		for (Iterator iter = artifacts.iterator(); iter.hasNext(); ) {
			IBuildArtifact artifact = (IBuildArtifact)iter.next();
			if (artifact.getContextId().equals(scopeId)) {
				if (ret != null) {
					throw new IllegalArgumentException("More than one build artifact found for " + selectorToString(sel));
				}
				ret = artifact;
			}
		}
		if (ret == null) {
			throw new IllegalArgumentException("Unknown build artifact " + selectorToString(sel));
		}
		return ret;
	}

	/**
	 * Used only for error messages: a null group or artifact shows as "*" and a null tag as empty,
	 * e.g. group "g" with no artifact gives "g:*:".
	 */
	private String selectorToString(IBuildArtifactSelector sel) {
		String groupId = sel.getGroupId();
		if (groupId == null) {
			groupId = "*";
		}
		String artifactId = sel.getArtifactId();
		if (artifactId == null) {
			artifactId = "*";
		}
		String repoTag = sel.getRepositoryTag();
		if (repoTag == null) {
			repoTag = "";
		}
		return groupId + ":" + artifactId + ":" + repoTag;
	}

}
