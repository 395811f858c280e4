/*
 * Builds a portal link to one work item from the project and id encoded in its URI. It adds a
 * revision and extra query parameters when they are needed. Parameters are optional and are set
 * through withParameters before create() is called.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLinkCreator {
    @NotNull
    private final JSWorkItem workItem;
    @NotNull
    private final UiContext context;
    @Nullable
    private Map<String, String> parameters;

    public WorkItemLinkCreator(@NotNull JSWorkItem workItem, @NotNull UiContext context) {
        this.workItem = workItem;
        this.context = context;

    }

    @NotNull
    public WorkItemLinkCreator withParameters(@NotNull Map<String, String> parameters) {
        this.parameters = parameters;
        return this;
    }

    @Nullable
    public PortalLink create() {
        // If either part is missing from the URI, no link can be addressed and null is returned.
        final String projectId = JSWorkItem.getProjectIdFromSubteraURI(workItem.getUri());
        final String id = JSWorkItem.getIDFromSubteraURI(workItem.getUri());
        if (!JSSharedUtil.isEmptyString(projectId) && !JSSharedUtil.isEmptyString(id)) {
            String baselineRevision = context.baselineRevision();
            WorkItemLinkBuilder linkBuilder = context.createPortalLink().project(projectId).workItem(id);
            // The revision is pinned unless the context's baseline revision equals the item's.
            // With baseline 1200, an item at 1200 adds no revision and an item at 1180 adds 1180.
            // With no baseline, the revision is always added.
            if (baselineRevision == null || !baselineRevision.equals(workItem.revision)) {
                linkBuilder = linkBuilder.revision(workItem.revision);
            }

            if (parameters != null && !parameters.isEmpty()) {
                linkBuilder = linkBuilder.parameters(ObjectUtils.notNull(parameters));
            }

            return linkBuilder;
        }

        return null;
    }
}
