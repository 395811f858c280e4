/*
 * Renders the HTML preview of a work item. The item is transformed and post-processed inside a
 * read-only transaction, then rendered as a preview notification for the current user. Its in-app
 * links are afterwards rewritten to preview service URLs.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.provider.IWorkItemPreviewProvider;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;

import org.jetbrains.annotations.NotNull;

public class WorkItemPreviewProvider implements IWorkItemPreviewProvider {
    private final ISecurityService securityService;

    @Inject
    public WorkItemPreviewProvider(ISecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    @NotNull
    public String renderPreview(@NotNull IWorkItem workItem, boolean filter) {
        String previewContent = TransactionalExecuter.executeReadOnly(new RunnableWEx<String>() {
            public String runWEx() throws Exception {
                JSWorkItem transformed = (JSWorkItem) PObjectDataProvider.transformInstance(workItem, null, false, null, null, true, true, null);
                // Post-processing always uses the _default UI role here, whatever the caller.
                WorkItemDataProvider.postProcessPDI(workItem, transformed, "_default", true, false);
                return NotificationRenderer.getInstance().created(workItem, transformed, NotificationRenderer.RenderMode.PREVIEW, securityService.getCurrentUser(), filter);
            }
        });
        previewContent = fixLinks(previewContent, filter);
        return previewContent;
    }

    /**
     * Rewrites each href of the form #/project/P/workitem?id=X into the preview service path for P
     * and X, ending in smallPreview when filter is true and largePreview otherwise. For example,
     * #/project/demo/workitem?id=A-1 becomes
     * /cydevia/oslc/services/projects/demo/workitems/A-1/smallPreview. The project part must match
     * \w+, so links whose project id has other characters are left unchanged.
     */
    @NotNull
    private String fixLinks(@NotNull String previewContent, boolean filter) {
        String linkPattern = "href=\"(#/project/)(\\w+)/(workitem\\?id=)([^\\\"]*)\""; //$NON-NLS-1$
        String linkReplacement = "href=\"/cydevia/oslc/services/projects/$2/workitems/$4/" + (filter ? "smallPreview" : "largePreview") + "\"";
        return previewContent.replaceAll(linkPattern, linkReplacement);
    }

}
