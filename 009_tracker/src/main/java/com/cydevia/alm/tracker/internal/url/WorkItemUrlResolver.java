/*
 * Recognizes, parses, resolves and builds work item attachment URLs under the
 * "/cydevia/wi-attachment/" prefix. Recognition accepts the prefix either at the start of the
 * string or as the path of a full URI, and getSuffix strips it the same way; the wiki resolver
 * reuses both helpers with its own prefix. Parsing yields an AttachmentInfo with project, work
 * item and attachment ids plus revision, icon and tempFileName query values. resolve turns that
 * info into a data stream or a preview stream. The builders write revision and icon query values
 * that the parser reads back.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.net.UrlParser;
import com.cydevia.core.util.xml.HTMLHelper;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemUrlResolver implements IUrlResolver {

    public static final String WORKITEM_ATTACHMENT_URL_PREFIX = "/cydevia/wi-attachment/"; //$NON-NLS-1$
    /**
     * Matches "project/workItem/attachment" with an optional query. The third segment stops at
     * '?', so "P/WI-1/a.png?revision=5" gives P, WI-1 and a.png.
     */
    private static final Pattern PATTERN = Pattern.compile("([^/]*)/([^/]*)/([^/\\?]*)(?:\\?(.*))?"); //$NON-NLS-1$
    /**
     * Matches a single segment that must be followed by a query, e.g. "tmp.png?tempFileName=x";
     * without the '?' it does not match.
     */
    private static final Pattern PATTERN_TEMP_FILE = Pattern.compile("([^/\\?]*)\\?.*"); //$NON-NLS-1$
    private ITrackerService trackerService;

    public WorkItemUrlResolver(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public boolean canResolve(String url) {
        return isWorkItemAttachmentUrl(url);
    }

    @Override
    public InputStream resolve(String url) {
        AttachmentInfo info = readAttachmentInfo(url);
        return info != null ? this.getAttachmentStream(info) : null;
    }

    public static boolean isWorkItemAttachmentUrl(String url) {
        return isWorkItemAttachmentUrlImpl(url, WORKITEM_ATTACHMENT_URL_PREFIX);
    }
    
    protected static boolean isWorkItemAttachmentUrlImpl(String url, String prefix) {
        // might also detect full URIs with scheme and host
        if (url.startsWith(prefix)) {
            return true;
        }
        // A string that is not a valid URI simply counts as not matching.
        try {
            String path = new URI(url).getPath();
            if (path != null && path.startsWith(prefix)) {
                return true;
            }
            
        } catch (URISyntaxException e) {
            // just ignore
        }
        return false;
    }

    public static AttachmentInfo readAttachmentInfo(String url) {
        AttachmentInfo info = null;
        // The three-segment layout is tried first. A one-segment suffix falls through to the temp
        // file pattern, and a suffix matching neither returns null.
        if (isWorkItemAttachmentUrl(url)) {
            String suffix = getSuffix(url, WORKITEM_ATTACHMENT_URL_PREFIX);
            Matcher matcher = PATTERN.matcher(suffix);
            if (matcher.matches()) {
                info = new AttachmentInfo();
                info.project = CydeviaUrlResolver.decode(matcher.group(1));
                info.workItem = CydeviaUrlResolver.decode(matcher.group(2));
                info.attachment = CydeviaUrlResolver.decode(matcher.group(3));
                // Query values are read from the whole original URL, not from the suffix.
                extractRevisionAndIcon(url, info);
            }

            if (info == null) {
                Matcher tempMatcher = PATTERN_TEMP_FILE.matcher(suffix);
                if (tempMatcher.matches()) {
                    info = new AttachmentInfo();
                    info.attachment = CydeviaUrlResolver.decode(tempMatcher.group(1));
                    extractRevisionAndIcon(url, info);
                }
            }
        }

        return info;
    }
    
    private static void extractRevisionAndIcon(@NotNull String url, @NotNull AttachmentInfo info) {
        UrlParser parsedUrl = ModuleUrlResolver.parseUrlQuery(url);
        info.revision = parsedUrl.getQueryParam("revision"); //$NON-NLS-1$ //$NON-NLS-2$
        info.icon = parsedUrl.getQueryParam("icon"); //$NON-NLS-1$ //$NON-NLS-2$
        info.tempFileName = parsedUrl.getQueryParam("tempFileName"); //$NON-NLS-1$
    }
    
    protected static String getSuffix(String url, String prefix) {
        // Callers check the prefix first, because the substring assumes the string or its URI path
        // starts with it. An unparsable URI yields an empty suffix.
        if (!url.startsWith(prefix)) {
            // url might be a full URI, so use its path and query
            try {
                URI uri = new URI(url);
                url = uri.getPath();
                String query = uri.getQuery();
                if (query != null) {
                    url = url + "?" + query;
                }
            } catch (URISyntaxException e) {
                return ""; //$NON-NLS-1$
            }
        }
        return url.substring(prefix.length());
    }

    private InputStream getAttachmentStream(AttachmentInfo info) {
        // A temp file name takes precedence over every other field, so no project or work item is
        // looked up.
        if (info.tempFileName != null) {
            return ModuleUrlResolver.getTempFileStream(info.tempFileName);
        }
        IWorkItem workItem = this.trackerService.getWorkItem(info.project, info.workItem);
        if (info.revision != null) {
            // With a revision, the historical version of the work item is loaded by its URI before
            // the attachment is looked up.
            workItem = (IWorkItem)workItem.getDataSvc().getVersionedInstance(workItem.getUri(), info.revision);
        }
        if (workItem.isUnresolvable()) {
            return null;
        }
        IAttachment attachment = workItem.getAttachment(info.attachment);
        if ((attachment == null) || attachment.isUnresolvable()) {
            return null;
        }

        // icon=true, matched case-insensitively, serves the attachment's preview data instead of
        // its content.
        if ("true".equalsIgnoreCase(info.icon)) { //$NON-NLS-1$
            return ((IInternalAttachmentBase)attachment).getPreviewDataStream();
        } else {
            return attachment.getDataStream();
        }
    }

    public static class AttachmentInfo {

        public String icon;
        public String project;
        public String workItem;
        public String attachment;
        public String revision;
        public String tempFileName;

        /**
         * Compares only the project id and the work item id.
         */
        public boolean belongsTo(IWorkItem wi) {
            if (wi.getProjectId().equals(project) && wi.getId().equals(workItem)) {
                return true;
            }
            return false;
        }
    }

    public String getAttachmentURL(IWorkItem wi, ImageReference ref, boolean preview) {
        String attachmentId = ref.getAttachmentId().getId();
        // An old LiveDoc revision is used as it is and always produces a non-preview URL.
        // Otherwise the attachment's last revision relative to the work item's revision is looked
        // up; the revision stays null when the work item has no such attachment.
        if (ref.getOldLiveDocRevision() != null) {
            final String revision = ref.getOldLiveDocRevision();
            return getAttachmentURL(wi, attachmentId, revision, false);
        } else {
            IAttachment attachment = wi.getAttachment(attachmentId);
            String revision = null;
            if (attachment != null) {
                revision = CydeviaUrlResolver.getLastRevision(attachment, wi.getRevision(), this.trackerService);
            }
            return getAttachmentURL(wi, attachmentId, revision, preview);
        }
    }
    
    @NotNull
    public String getAttachmentURL(@NotNull IAttachment att) {
        IWorkItem wi = att.getWorkItem(); 
        String revision = CydeviaUrlResolver.getLastRevision(att, wi.getRevision(), this.trackerService);
        return getAttachmentURL(wi, att.getId(), revision, false);
    }
    
    @NotNull
    public static String getAttachmentURL(@NotNull IWorkItem wi, @NotNull String attachmentId, @Nullable String revision, boolean preview) {
        String projectId = wi.getProjectId();
        String workItem = wi.getId();
        Map<String, String> params = new HashMap<String, String>();
        // When a containing document is found, a temporary work item also passes the serialized
        // location of that document as a documentLocation parameter.
        if (wi.getLocalId().isTemporary()) {
            IDocument doc = wi.getTrackerService().getDocumentsManager().getContainingDocument(wi);
            if (doc != null) {
                params.put("documentLocation", doc.getLocation().serialize()); //$NON-NLS-1$
            }
        }
        String queryPart = convertGivenParametersToQueryPart(params, attachmentId, revision, preview);

        return new StringBuilder(WORKITEM_ATTACHMENT_URL_PREFIX)
                .append(HTMLHelper.encodeURLPart(projectId)).append('/')
                .append(HTMLHelper.encodeURLPart(workItem)).append('/')
                .append(HTMLHelper.encodeURLPart(attachmentId))
                .append(queryPart)
                .toString();
    }

    @NotNull
    public static String convertGivenParametersToQueryPart(@NotNull Map<String, String> params, @NotNull String attachmentId, @Nullable String revision, boolean preview) {
        // Writes into the caller's map. The icon flag is only added for previews of files whose
        // extension is not a supported image format. For example, if "spec.docx" is not supported,
        // preview true adds icon=true, which makes resolve return the preview stream; a supported
        // image is linked directly.
        if (revision != null) {
            params.put("revision", revision); //$NON-NLS-1$
        }
        if (preview && !AttachmentBase.SupportedImageFormat.isSupported(FileHelper.getExtension(attachmentId))) {
            params.put("icon", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String queryPart = HTMLHelper.createURLQueryPart(params);
        // The '?' is only added when there is query text, so the builder can append the result
        // unconditionally.
        if (!ObjectUtils.emptyString(queryPart)) {
            queryPart = "?" + queryPart; //$NON-NLS-1$
        }
        return queryPart;
    }
}
