/*
 * Value object describing a named build: an optional description and tag, a mandatory build
 * definition and an unmodifiable copy of the deployment definitions. clone(Properties) produces a
 * new descriptor whose build properties lay the descriptor's own properties over the given ones,
 * while the name, description, tag, dependency and deployment definitions carry over unchanged.
 * Equality and the hash cover all five fields.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class BuildDescriptor implements IBuildDescriptor, Serializable {
    private static final long serialVersionUID = 62476376l;
    private String description;
    private final String name;
    /**
     * Declared with the interface type, but the constructor only accepts a BuildDefinition, which
     * clone relies on to read its properties and dependencies.
     */
    private final IBuildDefinition buildDef;
    private final List deploymentDefs;
    private final String buildTag;
    
    public BuildDescriptor(String name, String description, String buildTag, BuildDefinition buildDef, List deploymentDefs) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // null is OK in description
        // null is OK in buildTag
        if (buildDef == null) {
            throw new IllegalArgumentException("buildDef is null");
        }
        if (deploymentDefs == null) {
            throw new IllegalArgumentException("deploymentDefs is null");
        }
        this.name = name;
        this.description = description;
        this.buildTag = buildTag;
        this.buildDef = buildDef;
        // Copied and wrapped, so getBuildDeploymentDefinitions always returns a read-only list
        // that the caller's later edits do not affect.
        this.deploymentDefs = Collections.unmodifiableList(new ArrayList(deploymentDefs));
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getName() {
        return name;
    }
    
    public IBuildDefinition getBuildDefinition() {
        return buildDef;
    }
    
    public List getBuildDeploymentDefinitions() {
        return deploymentDefs;
    }
    
    public String getBuildTag() {
        return buildTag;
    }

    public BuildDescriptor clone(Properties props) {
        // The given properties act as defaults beneath this descriptor's own properties, e.g.
        // props {a=1, b=2} and own {b=3} give {a=1, b=3}.
        if (props == null) {
            throw new IllegalArgumentException("props is null");
        }
        final BuildDescriptor result;
        boolean clonedRebuildingAllByDefault;
        clonedRebuildingAllByDefault = buildDef.isRebuildingAllByDefault();
        Properties clonedBuildProperties;
        clonedBuildProperties = new Properties();
        // Order matters: the descriptor's own properties are put in second, so they overwrite any
        // key also present in props.
        clonedBuildProperties.putAll(props);
        clonedBuildProperties.putAll(buildDef.getBuildProperties());
        List clonedBuildDependencyDefinitions;
        // The read-only dependency list is passed on as is. The BuildDefinition constructor makes
        // its own copy of it.
        clonedBuildDependencyDefinitions = buildDef.getBuildDependencyDefinitions();
        BuildDefinition clonedBuildDef;
        clonedBuildDef = new BuildDefinition(clonedBuildProperties, clonedRebuildingAllByDefault, clonedBuildDependencyDefinitions);
        // The deployment list is passed on, and the constructor copies it again, so the clone
        // never shares a mutable list with this descriptor.
        result = new BuildDescriptor(name, description, buildTag, clonedBuildDef, deploymentDefs);
        return result;
    }
    
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BuildDescriptor) {
            final BuildDescriptor other = (BuildDescriptor) obj;
            if (ObjectUtils.equalsWithNull(buildDef, other.buildDef) &&
                    ObjectUtils.equalsWithNull(buildTag, other.buildTag) &&
                    ObjectUtils.equalsWithNull(deploymentDefs, other.deploymentDefs) &&
                    ObjectUtils.equalsWithNull(description, other.description) &&
                    ObjectUtils.equalsWithNull(name, other.name)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public int hashCode() {
        // XOR of the field hashes. Equal descriptors have equal fields, so their hashes match.
        int hash = 0;
        if (buildDef != null) {
            hash ^= buildDef.hashCode();
        }
        if (buildTag != null) {
            hash ^= buildTag.hashCode();
        }
        if (deploymentDefs != null) {
            hash ^= deploymentDefs.hashCode();
        }
        if (description != null) {
            hash ^= description.hashCode();
        }
        if (name != null) {
            hash ^= name.hashCode();
        }
        return hash;
    }
    
}
