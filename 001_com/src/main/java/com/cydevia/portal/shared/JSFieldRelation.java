/*
 * Links a source field to a target field through a field mapping, offering getters only, so the
 * values given to the constructor stay fixed.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Relation from a source field to a target field, using a field mapping.
 *  
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSFieldRelation implements IsSerializable {

    /**
     * No equals is defined, so JSFieldRelations matches relations by object identity, not by field
     * values.
     */
    private String fromField;
    private String toField;
    private JSFieldMapping mapping;

    public JSFieldRelation() {}
    
    public JSFieldRelation(@NotNull String fromField, @NotNull String toField, @NotNull JSFieldMapping mapping) {
        super();
        this.fromField = fromField;
        this.toField = toField;
        this.mapping = mapping;
    }

    @NotNull
    public String getFromField() {
        return fromField;
    }

    @NotNull
    public String getToField() {
        return toField;
    }

    @NotNull
    public JSFieldMapping getMapping() {
        return mapping;
    }

}
