/*
 * Builds and parses URLs under a fixed prefix that address attachments of one rich page, keyed by
 * project, optional module folder and page object name. An instance bound to a page produces
 * display URLs, with an optional revision and a preview flag, and rewrites URLs for saving. Links
 * to its own page become document image references, while links to other persisted pages keep an
 * absolute form. A static factory returns a resolver that turns such URLs back into data streams
 * from a temp file, the page attachment or its preview. Query building and URL parsing are handed
 * to the work item and module resolvers.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageUrlResolver {

    public static final String URL_PREFIX = "/cydevia/page-attachment/"; //$NON-NLS-1$

    /**
     * Used as the project segment when the page has no project id; belongsTo substitutes the same
     * value, so generated and parsed URLs compare equal.
     */
    public static final String REPO_SCOPE = "~";
    
    @NotNull private final IRichPage page;

    public RichPageUrlResolver(@NotNull final IRichPage page) {
        this.page = page;
    }

    @Nullable
    private String getProjectId() {
        return this.page.getProjectId();
    }

    @NotNull
    public String getAttachmentURL(@NotNull String attId, @Nullable String revision, boolean preview) {
        Map<String, String> params = new HashMap<String, String>();
        // The query part is built by the work item resolver from the id, revision and preview
        // flag, and goes after the encoded attachment id.
        String queryPart = WorkItemUrlResolver.convertGivenParametersToQueryPart(params, attId, revision, preview);
        return new StringBuilder(URL_PREFIX).append(getMiddlePart()).append(HTMLHelper.encodeURLPart(attId)).append(queryPart).toString();
    }

    @NotNull
    private String getMiddlePart() {
        String projectId = this.getProjectId();
        // Escape ids
        projectId = (projectId != null) ? HTMLHelper.encodeURLPart(projectId) : REPO_SCOPE;
        String moduleFolder = this.getModuleFolder();
        // Example: project "p", folder "f" and page object name "Home" give "p/f/Home/", so
        // attachment "a.png" becomes "/cydevia/page-attachment/p/f/Home/a.png" plus the query.
        // Without a container the result is "p/Home/", and without a project it is "~/f/Home/".
        return new StringBuilder()
                .append(projectId)
                .append(moduleFolder != null ? "/" + HTMLHelper.encodeURLPart(moduleFolder) : "")
                .append('/')
                .append(HTMLHelper.encodeURLPart(this.page.getLocalId().getObjectName()))
                .append('/')
                .toString();
    }

    @Nullable
    private String getModuleFolder() {
        ILocalId richPageId = this.page.getLocalId();
        // The folder is the object name of the page's container id; null drops the folder segment
        // from the URL.
        return richPageId.getContainerId() != null ? richPageId.getContainerId().getObjectName() : null;
    }

    @NotNull
    public String getAttachmentURL(@NotNull final ITrackerService trackerService, @NotNull final ImageReference imageReference,
            final boolean preview) {
        String attachmentId = imageReference.getAttachmentId().getId();
        String revision = null;
        IRichPageAttachment attachment = page.getAttachment(attachmentId);
        if (attachment != null) {
            // A revision is looked up only when the page holds the attachment; otherwise the URL
            // carries no revision.
            revision = CydeviaUrlResolver.getLastRevision(attachment, page.getRevision(), trackerService);
        }
        return getAttachmentURL(attachmentId, revision, preview);
    }

    private boolean belongsTo(@NotNull ModuleUrlResolver.AttachmentInfo info) {
        String projectId = page.getProjectId();
        if (projectId == null) {
            projectId = REPO_SCOPE;
        }
        // All three parts must match: the project (or "~"), the folder (compared with nulls
        // allowed) and the page id against the parsed document segment.
        if (projectId.equals(info.project) && ObjectUtils.equalsWithNull(getModuleFolder(), info.space) && page.getId().equals(info.document)) {
            return true;
        }
        return false;
    }

    private static boolean isPageAttachmentUrl(@NotNull String url) {
        return WorkItemUrlResolver.isWorkItemAttachmentUrlImpl(url, URL_PREFIX);
    }

    @Nullable
    public String getAttachmentURLForSave(@NotNull String src) {
        if (!isPageAttachmentUrl(src)) {
            return null;
        }
        ModuleUrlResolver.AttachmentInfo info = ModuleUrlResolver.readAttachmentInfo(URL_PREFIX, src);
        if (info == null) {
            return null;
        }
        // With no document segment, the attachment is not tied to any page and is saved like one
        // of this page's own attachments.
        boolean isAttachmentPersisted = info.document != null;
        if (isAttachmentPersisted && !belongsTo(info)) {
            // image belongs to another page, so make absolute url
            return URL_PREFIX + HTMLHelper.encodeURLPart(info.project) + (info.space != null ? "/" + HTMLHelper.encodeURLPart(info.space) : "") + "/"
                    + HTMLHelper.encodeURLPart(info.document) + "/" + HTMLHelper.encodeURLPart(info.attachment);
        }
        // The saved form is a DOCUMENT image reference holding only the attachment name, so it
        // stays relative to the page that stores it.
        return new ImageReference(ImageReference.Type.DOCUMENT, info.attachment).toString();
    }
    

    @NotNull
    public static IUrlResolver getResolver(@NotNull final ITrackerService trackerService) {
        return new IUrlResolver() {
            
            @Override
            public boolean canResolve(final String url) {
                return isPageAttachmentUrl(url);
            }

            @Override
            public InputStream resolve(final String src) {
                if (!isPageAttachmentUrl(src)) {
                    return null;
                }
                ModuleUrlResolver.AttachmentInfo info = ModuleUrlResolver.readAttachmentInfo(URL_PREFIX, src);
                if (info == null) {
                    return null;
                }
                // A temp file name takes precedence, and the page is not looked up at all.
                if (info.tempFileName != null) {
                    return ModuleUrlResolver.getTempFileStream(info.tempFileName);
                }
                IRichPage page = info.getRichPage(trackerService);
                // A missing or unresolvable page or attachment yields null, just as a URL that
                // doesn't match does.
                if ((page == null) || page.isUnresolvable()) {
                    return null;
                }
                IAttachmentBase attachement = page.getAttachment(info.attachment);
                if ((attachement == null) || attachement.isUnresolvable()) {
                    return null;
                }
                // The icon parameter, when it equals "true" in any letter case, selects the
                // preview stream instead of the full data.
                if ("true".equalsIgnoreCase(info.icon)) {
                    return ((IInternalAttachmentBase) attachement).getPreviewDataStream();
                } else {
                    return attachement.getDataStream();
                }
            }
        };
    }
}
