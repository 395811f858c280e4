/*
 * Value object for the build part of a build descriptor: build properties, a rebuild-all default
 * and the list of build dependency definitions. Equality covers all three.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class BuildDefinition implements IBuildDescriptor.IBuildDefinition, Serializable {
    private static final long serialVersionUID = 432762543l;
    private final Properties buildProperties;
    private final boolean rebuildingAllByDefault;
    private final List buildDependencyDefinitions;
    
    public BuildDefinition(
            Properties buildProperties,
            boolean rebuildingAllByDefault,
            List buildDependencyDefinitions) {
        super();
        if (buildProperties == null) {
            throw new IllegalArgumentException("buildProperties is null");
        }
        if (buildDependencyDefinitions == null) {
            throw new IllegalArgumentException("buildDependencyDefinitions is null");
        }
        // The Properties object is stored as passed rather than copied. BuildDescriptor.clone
        // therefore builds a new Properties before calling this constructor.
        this.buildProperties = buildProperties;
        this.rebuildingAllByDefault = rebuildingAllByDefault;
        // Copied and then wrapped, so neither the caller's list nor users of the getter can change
        // the stored dependencies.
        this.buildDependencyDefinitions = Collections.unmodifiableList(new ArrayList(buildDependencyDefinitions));
    }
    
    public List getBuildDependencyDefinitions() {
        return buildDependencyDefinitions;
    }
    
    public Properties getBuildProperties() {
        return buildProperties;
    }
    
    public boolean isRebuildingAllByDefault() {
        return rebuildingAllByDefault;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BuildDefinition) {
            final BuildDefinition other = (BuildDefinition) obj;
            // The dependency list compares element by element in order, the properties compare by
            // their key/value pairs, and the flag compares directly.
            if (ObjectUtils.equalsWithNull(buildDependencyDefinitions, other.buildDependencyDefinitions) &&
                    ObjectUtils.equalsWithNull(buildProperties, other.buildProperties) &&
                    (rebuildingAllByDefault == other.rebuildingAllByDefault)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public int hashCode() {
        // The flag is left out of the hash. That keeps it consistent with equals, but definitions
        // that differ only in the flag get the same hash.
        int hash = 0;
        if (buildDependencyDefinitions != null) {
            hash ^= buildDependencyDefinitions.hashCode();
        }
        if (buildProperties != null) {
            hash ^= buildProperties.hashCode();
        }
        return hash;
    }
    
}
