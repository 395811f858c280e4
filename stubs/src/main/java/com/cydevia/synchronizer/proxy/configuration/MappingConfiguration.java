// Stand-in for the host synchronizer's mapping of a specification: its mapping groups.
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

public class MappingConfiguration {

    private final Collection<MappingGroup> mappingGroups;

    public MappingConfiguration(Collection<MappingGroup> mappingGroups) {
        this.mappingGroups = mappingGroups;
    }

    public Collection<MappingGroup> getMappingGroups() {
        return mappingGroups;
    }
}
