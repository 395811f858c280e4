package com.cydevia.alm.shared.api.model.wi.linked;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of a link. Each is also reachable through the LinkedWorkItemFieldsEnum constant of the
 * same name.
 */
public interface LinkedWorkItemFields extends Fields {

    @NotNull
    WorkItemField workItem();

    @NotNull
    EnumOptionField role();

    @NotNull
    BooleanField suspect();

    /**
     * The revision is kept as a string.
     */
    @NotNull
    StringField revision();
}
