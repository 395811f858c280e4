/*
 * Plan layout of the fields section: project and status always come first, and the records field
 * is shown as added and removed record summaries. All other hooks keep the base defaults, so no
 * field is skipped and planning never applies.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlanFieldsRendererWorker extends AbstractFieldsRendererWorker {

    PlanFieldsRendererWorker(@NotNull IPObjectNotificationData data, @NotNull IRenderer renderer,
            @NotNull HTMLBuilder builder) {
        super(data, renderer, builder);
    }

    @Override
    @NotNull
    protected List<String> getDefaultFields() {
        return Arrays.asList("project", "status");
    }

    @Override
    @NotNull
    protected String getRecordsField() {
        return "records";
    }

}
