// Stand-in for the host synchronizer's mapping of a ReqIF type to an item type, in one direction, with its field mappings.
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

public class MappingGroup {

    public enum Direction {
        IMPORT, EXPORT
    }

    private final String cydeviaType;
    private final String reqIfType;
    private final Direction direction;
    private final Collection<FieldMapping> fieldMappings;

    public MappingGroup(String cydeviaType, String reqIfType, Direction direction, Collection<FieldMapping> fieldMappings) {
        this.cydeviaType = cydeviaType;
        this.reqIfType = reqIfType;
        this.direction = direction;
        this.fieldMappings = fieldMappings;
    }

    public String getCydeviaType() {
        return cydeviaType;
    }

    public String getReqIfType() {
        return reqIfType;
    }

    public Direction getDirection() {
        return direction;
    }

    public Collection<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }
}
