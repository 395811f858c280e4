package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.attachment.internal.InternalWithAttachments;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemAttachmentReference;
import com.cydevia.alm.shared.api.model.wi.testcase.internal.InternalTestCase;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work item with internal access to its type, title, editability by role and field comparison.
 */
public interface InternalWorkItem extends WorkItem, InternalWithAttachments<WorkItemAttachmentReference> {

    /**
     * Fields the current user may or may not edit in the given UI role.
     */
    @NotNull
    ReadOnlyFields getReadOnlyFields(@Nullable String uiRole);

    /**
     * May be null.
     */
    @Nullable
    String getTypeId();

    @Nullable
    String getTitle();

    /**
     * Narrowed to the internal test case form.
     */
    @NotNull
    @Override
    InternalTestCase testCase();

    /**
     * Differences of all fields but the ignored ones between this work item and the other object.
     */
    @NotNull
    IterableWithSize<FieldDifferences> compareWith(@NotNull ModelObject rightObject, @NotNull Iterable<String> ignoredFields);
}
