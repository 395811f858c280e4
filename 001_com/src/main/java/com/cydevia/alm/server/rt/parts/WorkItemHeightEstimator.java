/*
 * Contract for estimating a work item's rendered height: call init, feed its HTML nodes through
 * process, then read getEstimatedHeight.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public interface WorkItemHeightEstimator {

    void init(@NotNull WorkItem workItem, @NotNull InternalDocument docInternal);

    void process(@NotNull HtmlNode child);

    int getEstimatedHeight();
}
