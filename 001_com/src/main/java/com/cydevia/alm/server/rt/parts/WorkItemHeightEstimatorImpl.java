/*
 * Fixed-output height estimator. init and process ignore their arguments, and getEstimatedHeight
 * returns 100 whatever nodes were processed.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public class WorkItemHeightEstimatorImpl implements WorkItemHeightEstimator {
    @Override
    public int getEstimatedHeight() {
        return 100;
    }

    @Override
    public void init(@NotNull WorkItem workItem, @NotNull InternalDocument docInternal) {
    }

    @Override
    public void process(@NotNull HtmlNode child) {
    }
}
