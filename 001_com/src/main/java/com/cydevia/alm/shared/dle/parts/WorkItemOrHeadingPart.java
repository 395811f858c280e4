/*
 * Extends the editable part contract with what a heading or work item part needs to persist into a
 * work item: field writing, element id handling, a narrower selection helper, and the layout type,
 * icon and title it shows.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingSelectionHelper;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

/**
 * ComponentsPart that represents Heading 1,2,3 or WorkItem
 */
public interface WorkItemOrHeadingPart extends DleEditablePart {

    boolean convertToNew(@NotNull ModuleHomeMediatorWrapper wrapper);

    void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext richTextRenderingContext);

    @NotNull
    DocumentWorkItemElementIdHandler getIdHandler();

    /**
     * Copies in one direction only, from the id handler onto the part's element.
     */
    void copyIdFromIdHandlerToElement();

    @Override
    @NotNull
    WorkItemOrHeadingSelectionHelper getSelectionHelper();

    @NotNull
    WorkItemTypeItem getLayoutWorkItemType();

    @NotNull
    String getIconUrl();

    @NotNull
    String getTitle();
}
