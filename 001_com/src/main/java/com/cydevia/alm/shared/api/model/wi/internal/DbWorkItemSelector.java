package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;

import org.jetbrains.annotations.NotNull;

/**
 * Work item selector that narrows which fields are read and which document is used. Both methods
 * return this type, so calls can be chained.
 */
public interface DbWorkItemSelector extends WorkItemSelector<WorkItem> {

    /**
     * Fields to read; others are left unloaded.
     */
    @NotNull
    DbWorkItemSelector fields(@NotNull WorkItemFieldsEnum... fields);

    /**
     * Document whose revision of the work item is read.
     */
    @NotNull
    DbWorkItemSelector document(@NotNull Document document);
}
