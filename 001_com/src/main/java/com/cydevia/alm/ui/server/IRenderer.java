/*
 * Declares a renderer for persistence objects whose record type R is bounded by IStructure.
 * transform turns an IPObject into its JSUIObject form, and the render methods write a label,
 * summaries of total, planned, added and removed records, and one field's difference.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.portal.shared.JSUIObject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRenderer<R extends IStructure> {

    @NotNull
    JSUIObject transform(@NotNull IPObject object);

    void renderLabel(@Nullable String style, boolean linked, @Nullable String verticalAlign);

    void renderTotalRecordsSummary(boolean deleted);

    void renderPlannedRecordsSummary(@NotNull Collection<R> records);

    void renderAddedRecordsSummary(@NotNull Collection<R> records);

    void renderRemovedRecordsSummary(@NotNull Collection<R> records);

    /**
     * Receives the object as it was before the change, in both its persistent and JSUIObject
     * forms, next to the diff.
     */
    void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore);
}
