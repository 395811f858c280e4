/*
 * Typed field set for a feature selection item, adding a work item field and an enum option link
 * field to the inherited lookup by id.
 */
package com.cydevia.alm.shared.api.model.features;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;

import org.jetbrains.annotations.NotNull;

public interface FeatureSelectionItemFields extends Fields {
    
    @NotNull
    public WorkItemField workItem();
    
    @NotNull
    public EnumOptionField link();
    
    
}
