/*
 * Converts a stored attachment of any of several owner kinds into a JSAttachment for the web UI.
 * Most fields go through the inherited transformation. The url field is handled here and yields
 * three values: the display URL, a download URL built by the resolver matching the attachment's
 * concrete type, and a hash link to the revision history when a repository path can be found in
 * the URL. A work item URL resolver is created lazily and kept for the transformer's lifetime.
 * When no field list is given, the work item and test run links and the raw content are left out.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.RichPageUrlResolver;
import com.cydevia.alm.tracker.internal.url.TestRunUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.wiki.WMRAttach;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Attachment transformer
 */
public class AttachmentTransformer extends AbstractTransformer implements
        IJSObjectTransformer {
    private static final Logger logger = Logger.getLogger(AttachmentTransformer.class);

    /**
     * Cached after first use by getWorkItemUrlResolver; it is only created for attachments of the
     * work item kind.
     */
    private WorkItemUrlResolver workItemUrlResolver;

    public AttachmentTransformer(IAttachmentBase object) {
        super(object);
    }

    private IAttachmentBase getAttachment() {
        return (IAttachmentBase) object;
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSAttachment();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @NotNull
    public JSAttachment transformToJsCached(boolean noData) {
        assert object != null;
        // Asserts that an object is wrapped and casts the result to JSAttachment, the type
        // createJSInstance produces.
        return (JSAttachment) transformToJS(object, null, false, noData, true);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected List getActualFieldIds(List fieldIds,
            boolean onlyFieldsForRendering, boolean onlyInternalFields) {
        // Only the default field set is trimmed; an explicit list from the caller is used as
        // given, even if it names one of these fields.
        if (fieldIds == null) {
            List result = super.getActualFieldIds(fieldIds,
                    onlyFieldsForRendering, onlyInternalFields);
            result.remove("workItem"); //$NON-NLS-1$
            result.remove("content"); //$NON-NLS-1$
            result.remove("testRun"); //$NON-NLS-1$
            return result;
        }
        return super.getActualFieldIds(fieldIds, onlyFieldsForRendering,
                onlyInternalFields);
    }

    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId,
            boolean onlyIfChanged, IPrimitiveType type, Object value) {
        if ("url".equals(fieldId)) { //$NON-NLS-1$
            // A missing URL is logged, and the url field, the attachment URL and the revisions
            // link are all left unset.
            if (value == null) {
                logger.error("Attachment url is null."); //$NON-NLS-1$
                return;
            }
            try {
                URL url = (URL) value;
                String urlStr = getUrlForUi(url.toString());
                jsObject.setValue("url", urlStr.toString()); //$NON-NLS-1$
                Map<String, String> params = new HashMap<>();
                params.put("attachment", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // Plus signs are escaped first because URLDecoder turns a bare plus into a
                    // space. For example, a+b%20c becomes a%2Bb%20c and decodes to a+b c.
                    urlStr = URLDecoder.decode(
                            urlStr.replaceAll("\\+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (UnsupportedEncodingException e1) {
                    throw new RuntimeException(e1);
                }
                params.put("url", urlStr); //$NON-NLS-1$
                // The first matching type picks the resolver. For a type that matches none of
                // them, attachmentUrl stays unset while the url field is already set.
                if (object instanceof IAttachment) {
                    jsObject.setValue("attachmentUrl", //$NON-NLS-1$
                            getWorkItemUrlResolver().getAttachmentURL(
                                    (IAttachment) getAttachment()));
                } else if (object instanceof IModuleAttachment) {
                    final IModuleAttachment att = (IModuleAttachment) getAttachment();
                    jsObject.setValue("attachmentUrl", ModuleUrlResolver.getAttachmentURL(att.getModule().getProjectId(), att.getModule().getLocalId(), att.getId(), att.getRevision(), false));
                } else if (object instanceof IWikiPageAttachment) {
                    final IWikiPageAttachment att = (IWikiPageAttachment) getAttachment();
                    jsObject.setValue("attachmentUrl", WMRAttach.getAttachmentURL(att.getWikiPage().getProjectId(), att.getWikiPage().getSpaceId(), att.getWikiPage().getPageName(), att.getFileName()));
                } else if (object instanceof ITestRunAttachment) {
                    final ITestRunAttachment att = (ITestRunAttachment) getAttachment();
                    jsObject.setValue("attachmentUrl", TestRunUrlResolver.getTestRunAttachmentURL(att.getProjectId(), att.getTestRun().getId(), att.getId(), att.getRevision()));
                } else if (object instanceof IRichPageAttachment) {
                    final IRichPageAttachment att = (IRichPageAttachment) getAttachment();
                    jsObject.setValue("attachmentUrl", (new RichPageUrlResolver(att.getRichPage())).getAttachmentURL(att.getId(), att.getDataRevision(), false));
                }
                String path = JSSharedUtil.removeSlashes(urlStr);
                // The history path starts at the first occurrence of the first marker folder, or
                // failing that at the last modules/ segment. For example, .../modules/a/modules/b
                // gives modules/b; with neither marker present, no revisions link is made.
                int start = path.indexOf(".cydevia/"); //$NON-NLS-1$
                if (start < 0) {
                    start = path.lastIndexOf("modules/"); //$NON-NLS-1$
                }
                if (start >= 0) {
                    path = path.substring(start);
                    // The revisions link is set only for attachments that report a project id,
                    // since the project's local name forms its scope.
                    if (getAttachment().getProjectId() != null) {
                        jsObject.setValue("showRevisionsUrl",
                            "#"
                            + PortalService.getPortal().createBrowserPathRevisionsHash(
                                    new ProjectScope(getAttachment().getProject().getLocalId().getObjectName()),
                                    path));
                    }
                }
            } catch (Exception e) {
                // Any failure while building these values, including a value that is not a URL, is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }

        } else {
            super.transformPrimitiveToJS(jsObject, fieldId, onlyIfChanged,
                    type, value);
        }
    }

    private WorkItemUrlResolver getWorkItemUrlResolver() {
        // Built on first use from the owning work item's tracker service. The cast holds because
        // the only caller is the work item branch above.
        if (workItemUrlResolver == null) {
            workItemUrlResolver = new WorkItemUrlResolver(
                    ((IAttachment) getAttachment()).getWorkItem()
                            .getTrackerService());
        }

        return workItemUrlResolver;
    }
}
