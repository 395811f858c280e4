/*
 * Declares rendering of a work item preview to a string, with the hover flag selecting the
 * variant.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public interface IWorkItemPreviewProvider {
    @NotNull String renderPreview(@NotNull IWorkItem workItem, boolean hover);
}
