package com.cydevia.alm.shared.api.model.wi.linked;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

/**
 * Link from or to a work item: the linked work item, the role, suspect flag and revision.
 */
public interface LinkedWorkItem extends HasFields, CanRender<Renderer<? extends Renderer>> {

    /**
     * Narrowed to the link's own fields, which LinkedWorkItemFieldsEnum can read by name.
     */
    @NotNull
    LinkedWorkItemFields fields();

    /**
     * Whether the link points to this work item from the other one.
     */
    boolean isBackLink();
}
