/*
 * Handles module attachment URLs under /cydevia/module-attachment/ in both directions. Parsing
 * turns the path into an AttachmentInfo holding project, optional space, document, attachment, and
 * the revision and icon query values, or the temp-file form. resolve then opens the attachment,
 * its preview or the temp file. The getAttachmentURL methods build such paths with each segment
 * encoded.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.net.UrlParser;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUrlResolver implements IUrlResolver {

    public static final String MODULE_ATTACHMENT_URL_PREFIX = "/cydevia/module-attachment/";

    /**
     * Four segments, project/space/document/attachment, with an optional query after the last. For
     * p/s/d/a.png?revision=3 the groups are p, s, d and a.png. Segments may be empty.
     */
    private static final Pattern PATTERN = Pattern.compile("([^/]*)/([^/]*)/([^/]*)/([^/\\?]*)(?:\\?.*)?");

    /**
     * Three segments, for a document without a space, as in p/d/a.png.
     */
    private static final Pattern PATTERN_NO_SPACE = Pattern.compile("([^/]*)/([^/]*)/([^/\\?]*)(?:\\?.*)?");

    /**
     * A single attachment name followed directly by tempFileName; the file name group takes any
     * characters, slashes included.
     */
    private static final Pattern PATTERN_TEMP_FILE = Pattern.compile("([^/\\?]*)\\?tempFileName=(.*)");

    private ITrackerService trackerService;

    public ModuleUrlResolver(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public boolean canResolve(String url) {
        return isModuleAttachmentUrl(url);
    }

    @Override
    public InputStream resolve(String url) {
        AttachmentInfo info = readAttachmentInfo(url);
        return info != null ? getAttachmentOrItsPreviewStream(info) : null;
    }

    /**
     * Prefix checking is shared with WorkItemUrlResolver, which is passed this resolver's prefix.
     */
    public static boolean isModuleAttachmentUrl(String url) {
        return WorkItemUrlResolver.isWorkItemAttachmentUrlImpl(url, MODULE_ATTACHMENT_URL_PREFIX);
    }

    public static AttachmentInfo readAttachmentInfo(String url) {
        if (isModuleAttachmentUrl(url)) {
            String attachmentUrlPrefix = ModuleUrlResolver.MODULE_ATTACHMENT_URL_PREFIX;
            return ModuleUrlResolver.readAttachmentInfo(attachmentUrlPrefix, url);
        }
        return null;
    }


    /**
     * Patterns are tried from most segments to fewest, and the first match wins. A three-segment
     * suffix cannot match PATTERN, so it falls to PATTERN_NO_SPACE with space left null. Each
     * group is URL-decoded, and null is returned when no form matches.
     */
    @Nullable
    static AttachmentInfo readAttachmentInfo(@NotNull String attachmentUrlPrefix, @NotNull String url) {
        String suffix = WorkItemUrlResolver.getSuffix(url, attachmentUrlPrefix);
        AttachmentInfo info = null;
        Matcher matcher = PATTERN.matcher(suffix);
        if (matcher.matches()) {
            info = new AttachmentInfo();
            info.project = CydeviaUrlResolver.decode(matcher.group(1));
            info.space = CydeviaUrlResolver.decode(matcher.group(2));
            info.document = CydeviaUrlResolver.decode(matcher.group(3));
            info.attachment = CydeviaUrlResolver.decode(matcher.group(4));
            extractRevisionAndIcon(url, info);
        }
        if (info == null) {
            matcher = PATTERN_NO_SPACE.matcher(suffix);
            if (matcher.matches()) {
                info = new AttachmentInfo();
                info = new AttachmentInfo();
                info.project = CydeviaUrlResolver.decode(matcher.group(1));
                info.space = null;
                info.document = CydeviaUrlResolver.decode(matcher.group(2));
                info.attachment = CydeviaUrlResolver.decode(matcher.group(3));
                extractRevisionAndIcon(url, info);
            }
        }
        // The temp-file form sets only attachment and tempFileName; revision and icon stay null.
        if (info == null) {
            matcher = PATTERN_TEMP_FILE.matcher(suffix);
            if (matcher.matches()) {
                info = new AttachmentInfo();
                info.attachment = CydeviaUrlResolver.decode(matcher.group(1));
                info.tempFileName = CydeviaUrlResolver.decode(matcher.group(2));
            }
        }
        return info;
    }

    private static void extractRevisionAndIcon(@NotNull String url, @NotNull AttachmentInfo info) {
        // Query values are read from the whole URL after &amp; is turned into &, so URLs taken
        // from HTML markup still yield both parameters.
        UrlParser parsedUrl = parseUrlQuery(url);
        info.revision = parsedUrl.getQueryParam("revision");
        info.icon = parsedUrl.getQueryParam("icon");
    }

    @NotNull
    public static UrlParser parseUrlQuery(@NotNull String url) {
        return ObjectUtils.notNull(UrlParser.parse(url.replace("&amp;", "&")));
    }

    private InputStream getAttachmentOrItsPreviewStream(@NotNull AttachmentInfo info) {
        // A temp file takes precedence over any module lookup.
        if (info.tempFileName != null) {
            return getTempFileStream(info.tempFileName);
        }
        IModule module = info.getModule(trackerService);
        if (module != null && !module.isUnresolvable()) {
            IModuleAttachment attachement = module.getAttachment(info.attachment);
            if (attachement != null && !attachement.isUnresolvable()) {
                // icon=true, in any letter case, selects the preview stream; the attachment must
                // also be an IInternalAttachmentBase for this cast.
                if ("true".equalsIgnoreCase(info.icon)) {
                    return ((IInternalAttachmentBase) attachement).getPreviewDataStream();
                } else {
                    return attachement.getDataStream();
                }
            }
        }
        return null;
    }

    /**
     * Opens a file by name inside java.io.tmpdir, or inside the working directory when that
     * property is absent. Both paths are made canonical, so a name such as ../x that ends outside
     * the directory is refused with FileNotFoundException. That exception and any other
     * IOException surface wrapped in RuntimeException, so null is never returned.
     */
    @NotNull
    public static InputStream getTempFileStream(String tempFileName) {
        try {
            String tempFilesDir = System.getProperty("java.io.tmpdir");
            File baseDir = new File(tempFilesDir != null ? tempFilesDir : "").getCanonicalFile();
            File tempFile = new File(baseDir, tempFileName).getCanonicalFile();
            if (!tempFile.toPath().startsWith(baseDir.toPath())) {
                throw new FileNotFoundException(tempFileName);
            }
            return new FileInputStream(tempFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class AttachmentInfo {
        public String icon;
        public String project;
        public String space;
        public String document;
        public String attachment;
        public String revision;
        public String tempFileName;

        /**
         * Compares the module's project, its folder against space, and its id against document;
         * all three must agree.
         */
        public boolean belongsTo(IModule module) {
            if (module.getProjectId().equals(project) && //
                    ObjectUtils.equalsWithNull(module.getModuleFolder(), space) && //
                    module.getId().equals(document)) {
                return true;
            }
            return false;
        }

        /**
         * Finds the module at space/document, or at document alone when space is null, in the
         * named project. When a revision is set, the versioned instance of that module's URI
         * replaces the head.
         */
        @Nullable
        public IModule getModule(@NotNull ITrackerService trackerService) {
            IProject project = trackerService.getTrackerProject(this.project);
            ILocation moduleLoc = space != null ? //
                    Location.getLocation(space).append(document) : //
                    Location.getLocation(document);
            IModule module = trackerService.getModuleManager().getModule(project, moduleLoc);
            if (revision != null) {
                module = (IModule) trackerService.getDataService().getVersionedInstance(module.getUri(), revision);
            }
            return module;
        }

        @Nullable
        public IRichPage getRichPage(@NotNull ITrackerService trackerService) {
            return trackerService.getRichPageManager().getRichPage() //
                    .revision(revision) //
                    .project(project) //
                    .spaceAndName(space, document);
        }
    }

    /**
     * Builds prefix/project[/folder]/module/attachment with each segment encoded; the folder
     * appears only when the module id has a container. The LinkedHashMap hands revision and then
     * icon to the query builder, and the ? is omitted when there are no parameters.
     */
    @NotNull
    public static String getAttachmentURL(String projectId, ILocalId moduleId, String attId, String revision, // NOSONAR
            boolean preview) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        if (revision != null) {
            parameters.put("revision", revision);
        }
        // The icon flag is added only for previews of attachments that are not a supported image
        // format; images get no flag, so resolve returns their data stream.
        if (preview && !AttachmentBase.SupportedImageFormat.isSupportedImageName(attId)) {
            parameters.put("icon", "true");
        }
        String queryPart = HTMLHelper.createURLQueryPart(parameters);
        String query = queryPart.isEmpty() ? "" : "?" + queryPart;

        // Module Req in folder Specs of project P with attachment a.docx gives P/Specs/Req/a.docx,
        // which PATTERN parses; without a folder it gives P/Req/a.docx, which PATTERN_NO_SPACE
        // parses.
        String moduleFolder = moduleId.getContainerId() != null ? moduleId.getContainerId().getObjectName() : null;
        return MODULE_ATTACHMENT_URL_PREFIX + //
                HTMLHelper.encodeURLPart(projectId) + //
                (moduleFolder != null ? ('/' + HTMLHelper.encodeURLPart(moduleFolder)) : "") + '/' + //
                HTMLHelper.encodeURLPart(moduleId.getObjectName()) + '/' + //
                HTMLHelper.encodeURLPart(attId) + query;
    }

    /**
     * Appends each slash-separated part of documentPath, encoded and followed by a slash, then the
     * encoded attachment id and an optional revision query. The part count decides which pattern
     * later parses the URL.
     */
    @NotNull
    public static String getAttachmentURL(@NotNull String documentPath, @NotNull String attId, @Nullable String revision) {
        revision = revision != null ? ("?revision=" + HTMLHelper.encodeURLPart(revision)) : "";
        String[] pathParts = documentPath.split("/");
        StringBuilder url = (new StringBuilder()).append(MODULE_ATTACHMENT_URL_PREFIX);
        for (String part : pathParts) {
            url.append(HTMLHelper.encodeURLPart(part)).append("/");
        }
        return url.append(HTMLHelper.encodeURLPart(attId)).append(revision).toString();
    }

    /**
     * Uses currentModuleId when given, else the module's own id. The URL carries the attachment
     * revision that was current at the module's revision, or the attachment's last revision when
     * the module has no revision. A missing attachment gives a URL without a revision.
     */
    public String getAttachmentURL(String projectId, ILocalId currentModuleId, IModule module, ImageReference imageReference, // NOSONAR
            boolean preview) {
        ILocalId moduleId = currentModuleId != null ? currentModuleId : module.getLocalId();
        String attachmentId = imageReference.getAttachmentId().getId();
        String revision = null;
        IModuleAttachment attachment = module.getAttachment(attachmentId);
        if (attachment != null) {
            revision = CydeviaUrlResolver.getLastRevision(attachment, module.getRevision(), trackerService);
        }
        return ModuleUrlResolver.getAttachmentURL(projectId, moduleId, attachmentId, revision, preview);
    }
}
