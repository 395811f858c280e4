/*
 * Value object describing one build dependency: a required artifact selector, whether the
 * dependency is to be rebuilt, and an optional build name and project. Two instances are equal
 * when all four fields match, and the hash is derived from the same four fields.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;

public final class BuildDependencyDefinition implements
        IBuildDescriptor.IBuildDependencyDefinition, Serializable {
    private static final long serialVersionUID = 365264287l;
    private final BuildArtifactSelector buildArtifactSelector;
    private final boolean toBeRebuilt;
    private final String buildName;
    private final String project;
    
    public BuildDependencyDefinition(BuildArtifactSelector buildArtifactSelector,
            boolean toBeRebuilt, String buildName, String project) {
        super();
        // Only the selector is mandatory. buildName and project may be null and are handled as
        // such by equals and hashCode.
        if (buildArtifactSelector == null) {
            throw new IllegalArgumentException("buildArtifactSelector is null");
        }
        this.buildArtifactSelector = buildArtifactSelector;
        this.toBeRebuilt = toBeRebuilt;
        this.buildName = buildName;
        this.project = project;
    }
    
    public IBuildArtifactSelector getBuildArtifactSelector() {
        return buildArtifactSelector;
    }
    
    public String getBuildName() {
        return buildName;
    }
    
    public String getProject() {
        return project;
    }
    
    public boolean isToBeRebuilt() {
        return toBeRebuilt;
    }
    
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BuildDependencyDefinition) {
            final BuildDependencyDefinition other = (BuildDependencyDefinition) obj;
            // The comparison goes through ObjectUtils.equalsWithNull, so two null build names or
            // two null projects count as equal.
            if (ObjectUtils.equalsWithNull(buildArtifactSelector,
                    other.buildArtifactSelector) &&
                    ObjectUtils.equalsWithNull(buildName, other.buildName) &&
                    ObjectUtils.equalsWithNull(project, other.project) &&
                    (toBeRebuilt == other.toBeRebuilt)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Hash derived from the same fields that equals() compares.
     */
    public int hashCode() {
        // The selector needs no null check because the constructor rejects null. Each later field
        // is folded in with a factor of 31, so with a selector hash of 7 and toBeRebuilt true the
        // running value becomes 31*7+1 = 218.
        int result = buildArtifactSelector.hashCode();
        result = 31 * result + (toBeRebuilt ? 1 : 0);
        result = 31 * result + (buildName == null ? 0 : buildName.hashCode());
        result = 31 * result + (project == null ? 0 : project.hashCode());
        return result;
    }
    
}
