/*
 * Serves attachment contents over HTTP for work items, modules, rich pages and test runs, as well
 * as temporary uploaded files. invokeImpl reads a namespace and path segments from the request
 * URL, then asks getAttachmentStream for the bytes, which dispatches by namespace to a per-type
 * lookup. Most lookups copy the content into the on-disk AttachmentCache and then stream the
 * cached file, always in the order exists, setData, getDataStream. A lookup that finds nothing
 * yields a bundled placeholder image, and test run requests without a revision can map a timeStamp
 * to a revision through repository history, memoized in timeStampCache. The services, both caches
 * and the expiry time are static, so every servlet instance and the public static helpers share
 * them.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Looked up once at class load from the platform context and shared by all instances and the
     * static helpers.
     */
    private static final ITrackerService trackerService = PlatformContext.getPlatform().lookupService(
            ITrackerService.class);
    private static final IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(
            IRepositoryService.class);
    /**
     * Only the test run branch reads this field, and invokeImpl injects it before taking that
     * branch.
     */
    private static ITestManagementService testManagementService;
    private static final Logger logger = Logger.getLogger(AttachmentsServlet.class);
    /**
     * Set once in the static initializer and sent as the Expires header of every response that has
     * a file name.
     */
    private static long expireTime;

    /**
     * Shared by all requests; every stream lookup goes through it except the document branch of
     * the work item lookup.
     */
    private static AttachmentCache cache = new AttachmentCache();
    /**
     * Maps the attachment name followed by the timeStamp parameter to the revision found for it;
     * only successful lookups are stored.
     */
    private static SimpleCache timeStampCache = new SimpleCache("AttachmentsTimeStampCache", 100, null, 2);

    /**
     * Each marker has a slash on both sides, so it matches only whole segments; invokeImpl cuts
     * one character before the marker's end so the extracted path keeps a leading slash.
     */
    private static final String wiAttachmentPart = "/wi-attachment/";
    private static final String moduleAttachmentPart = "/module-attachment/";
    private static final String pageAttachmentPart = "/page-attachment/";
    private static final String testrunAttachmentPart = "/testrun-attachment/";

    /**
     * Classpath resource, resolved relative to this class, that getAttachmentStream returns when
     * no attachment stream was found.
     */
    public static final String REMOVED_ATTACHMENT_FILENAME = "removed_attachment.jpg";

    public enum Namespace {
        WORKITEM("wi"),
        MODULE("module"),
        TESTRUN("testrun"),
        RICHPAGE("page");

        /**
         * Used as a directory level in AttachmentCache paths, so changing a value makes files
         * cached under the old value unreachable.
         */
        public final String publicId;

        private Namespace(String publicId) {
            this.publicId = publicId;
        }
    }

    static {
        // Calendar months are zero-based, so 0 is the first month; set leaves the millisecond
        // field at its value from getInstance.
        Calendar cal = Calendar.getInstance();
        cal.set(2100, 0, 1, 0, 0, 0);
        expireTime = cal.getTimeInMillis();
    }

    /*
     * Stored in a static field; if not injected yet, injection is triggered
     * on the first test run attachment request.
     */
    @Inject
    public void setTestManagementService(ITestManagementService testManagementService) {
        AttachmentsServlet.testManagementService = testManagementService;
    }

    /**
     * GET and POST are handled identically.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        invoke(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        invoke(request, response);
    }

    // runs invokeImpl inside a FieldReadDeniedContext
    private void invoke(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Try-with-resources closes the context even when invokeImpl throws.
        try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            invokeImpl(request, response);
        }
    }

    // uses the full request URL
    private void invokeImpl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getRequestURL carries no query string, so revision, icon, view and the other options are
        // read with getParameter instead.
        invokeImpl(request, request.getRequestURL().toString(), response);
    }

    // do some guessing for requested URL
    protected void invokeImpl(@NotNull HttpServletRequest request,
                              @NotNull String requestURL,
                              @NotNull HttpServletResponse response) throws IOException {

        // try parsing new URLs
        int i;
        // Markers are tried in the order wi, module, page, testrun and the first one found wins;
        // for example ".../wi-attachment/P/WI-1/a.png" gives WORKITEM with path "/P/WI-1/a.png".
        AttachmentsServlet.Namespace namespace;
        String path;
        if ((i = requestURL.indexOf(wiAttachmentPart)) > -1) {
            namespace = AttachmentsServlet.Namespace.WORKITEM;
            path = requestURL.substring(i + wiAttachmentPart.length() - 1);
        } else if ((i = requestURL.indexOf(moduleAttachmentPart)) > -1) {
            namespace = AttachmentsServlet.Namespace.MODULE;
            path = requestURL.substring(i + moduleAttachmentPart.length() - 1);
        } else if ((i = requestURL.indexOf(pageAttachmentPart)) > -1) {
            namespace = AttachmentsServlet.Namespace.RICHPAGE;
            path = requestURL.substring(i + pageAttachmentPart.length() - 1);
        } else if ((i = requestURL.indexOf(testrunAttachmentPart)) > -1) {
            // injectMembers calls setTestManagementService, filling the static field that
            // getTestRunAttachmentStream dereferences.
            if (testManagementService == null) {
                // Trigger injection
                GuicePlatform.getGlobalInjector().injectMembers(this);
            }

            namespace = AttachmentsServlet.Namespace.TESTRUN;
            path = requestURL.substring(i + testrunAttachmentPart.length() - 1);

        } else { // try parsing old URLs
            namespace = AttachmentsServlet.Namespace.WORKITEM;
            // With no marker, the whole URL string, scheme and host included, is split below as a
            // work item path.
            path = requestURL.toString();
        }
        // restore encoded question mark
        path = path.replaceFirst("/question_mark/", "?");
        InputStream in = null;
        OutputStream out = null;
        String name = null;
        // In the marker branches the path starts with a slash, so parts[0] is empty:
        // "/P/WI-1/a.png" gives four parts, "/P/Space/Doc/a.png" five and "/a.png" two.
        String[] parts = path.split("/");
        // icon=true replaces the file contents with a generic preview icon, but only for names
        // that are not a supported image format.
        boolean servePreviewIcon = Boolean.parseBoolean(request.getParameter("icon"));

        // The name in the URL is only used for headers and the icon choice; the file actually read
        // is named by the tempFileName parameter.
        if (parts.length == 2) { // tempfile ( projectId is not required)
            name = HTMLHelper.decodeURLPart(parts[1]);
            String tempFileName = request.getParameter("tempFileName");
            // only files inside the upload folder are served
            try {
                Path uploadFolder = Paths.get(FileUploadServlet.getUploadFolder());
                Path fileName = uploadFolder.resolve(tempFileName);
                Path normalizedPath = fileName.normalize();
                Path resultPath = normalizedPath.toAbsolutePath();
                // resultPath is normalized first, so a tempFileName whose ".." climbs out of the
                // upload folder fails this check and leaves in null.
                if (resultPath.startsWith(uploadFolder)) {
                    in = servePreviewIcon && !isImageFormat(name) ? getFilePreview(name) : new FileInputStream(resultPath.toFile());
                }
            } catch (FileNotFoundException | InvalidPathException | SecurityException | IOError e) {
                // Failures are only logged; with in still null the response gets headers but no
                // body.
                logger.error(e.getMessage(), e);
            }

        } else {
            String projectId = HTMLHelper.decodeURLPart(parts[1]);
            // "~" means no project, and the lookups below receive null.
            if ("~".equals(projectId)) {
                projectId = null;
            }

            String space;
            String wiId;
            // Five parts mean project, space, container and name; four parts mean project,
            // container and name with no space.
            if (parts.length == 5) { // path has space part (Documents, Test
                // Management)
                space = HTMLHelper.decodeURLPart(parts[2]);
                wiId = HTMLHelper.decodeURLPart(parts[3]);
                // replace plus sign by code 2B to decode them right way
                parts[4] = parts[4].replaceAll("\\+", "%2B");
                name = HTMLHelper.decodeURLPart(parts[4]);
            } else {
                space = null;
                wiId = HTMLHelper.decodeURLPart(parts[2]);
                // replace plus sign by code 2B to decode them right way
                parts[3] = parts[3].replaceAll("\\+", "%2B");
                name = HTMLHelper.decodeURLPart(parts[3]);
            }
            // Question marks are stripped from the revision before it is used for lookups and as a
            // cache path level.
            String revision = request.getParameter("revision");
            if (revision != null) {
                revision = revision.replaceAll("\\?", "");
            }

            String timeStamp = null;
            // timeStamp is read only for test runs; other namespaces pass null.
            if (AttachmentsServlet.Namespace.TESTRUN.equals(namespace)) {
                timeStamp = request.getParameter("timeStamp");
                if (timeStamp != null) {
                    timeStamp = timeStamp.replaceAll("\\?", "");
                }
            }

            in = servePreviewIcon && !isImageFormat(name) ? getFilePreview(name) : getAttachmentStream(name, projectId, namespace, space, wiId, revision,
                    request.getParameter("documentLocation"), timeStamp);

            //Trying to retrieve attachment in order to extract filename from it.
            if (namespace == AttachmentsServlet.Namespace.WORKITEM) {
                // For work items the URL name is replaced by the attachment's stored file name
                // when both resolve, and that name then drives the headers and extension; other
                // namespaces keep the decoded URL name.
                name = getAttName(name, projectId, wiId);
            }
        }

        // view=true selects inline disposition; otherwise the browser is told to download.
        boolean viewInNewWindow = Boolean.parseBoolean(request.getParameter("view"));
        // Headers are set before the output stream is obtained and before any body bytes are
        // written.
        setHeader(response, name, viewInNewWindow);
        try {
            out = response.getOutputStream();
            try {
                if (in != null) {
                    String extension = getExtension(name);
                    // base64=true turns the body into a data URI, e.g. "data:image/png;base64,..."
                    // for a.png; a name without an extension skips this and the raw bytes are
                    // copied.
                    if (extension != null && "true".equals(request.getParameter("base64"))) {
                        // The whole attachment is read into memory here, since the encoder needs
                        // all bytes at once.
                        byte[] data = StreamUtils.suckStreamThenClose(in);

                        out.write(("data:image/" + extension + ";base64,").getBytes());
                        out.write(Base64.encodeBase64(data));
                    } else {
                        FileHelper.copyStreams(in, out);
                    }
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            // A client abort anywhere in the cause chain is ignored; any other IOException is
            // rethrown wrapped.
            if (ExceptionUtils.findException(e, ClientAbortException.class) != null) {
                // ignore this exception silently - it appears when the client
                // aborts the download
            } else {
                throw new IOException(e);
            }
        } finally {
            // The output stream is closed whether the copy succeeded or not, and a failure to
            // close is ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Picks the big icon by extension; the extension is null for names without a usable dot.
     */
    @NotNull
    private InputStream getFilePreview(@NotNull String fileName) {
        String extension = getExtension(fileName);
        return AttachmentBase.SupportedPreviewFormat.getBigIconStream(extension);
    }

    /**
     * True when the extension of the name is one that SupportedImageFormat accepts.
     */
    boolean isImageFormat(@NotNull String fileName) {
        String extension = getExtension(fileName);
        return AttachmentBase.SupportedImageFormat.isSupported(extension);
    }

    /**
     * Falls back to the URL name when the work item or the attachment is missing or unresolvable.
     */
    private String getAttName(String name, String projectId, String wiId) {
        IWorkItem workItem = trackerService.getWorkItem(projectId, wiId);
        if (workItem != null && !workItem.isUnresolvable()) {
            IAttachment attachment = workItem.getAttachment(name);
            if (attachment != null && !attachment.isUnresolvable()) {
                return attachment.getFileName();
            }
        }
        return name;
    }

    /**
     * Returns attachment metadata without reading content; TESTRUN has no case here and yields
     * null.
     */
    public static IAttachmentBase getAttachment(String name, String projectId, Namespace namespace, String space, String containerId, String revision) {
        switch (namespace) {
            case WORKITEM:
                return getWorkItemAttachment(name, projectId, containerId, revision);

            case MODULE:
                return getModuleAttachment(name, projectId, space, containerId, revision);

            case RICHPAGE:
                return getRichPageAttachment(name, projectId, space, containerId, revision);

        }

        return null;
    }

    /**
     * Returns the placeholder resource whenever the namespace lookup yields null, so the caller
     * gets null only if that resource itself is absent.
     */
    public static InputStream getAttachmentStream(String name, String projectId, Namespace namespace, String space,
                                                  String containerId, String revision, String documentLocation,
                                                  @Nullable String timeStamp) {

        InputStream attachmentStream = null;
        switch (namespace) {
            case WORKITEM:
                attachmentStream = getWorkItemAttachmentStream(name, projectId, containerId, revision, documentLocation);
                break;

            case MODULE:
                attachmentStream = getModuleAttachmentStream(name, projectId, space, containerId, revision);
                break;

            case TESTRUN:
                attachmentStream = getTestRunAttachmentStream(name, projectId, containerId, revision, timeStamp);
                break;

            case RICHPAGE:
                attachmentStream = getRichPageAttachmentStream(name, projectId, space, containerId, revision);
                break;
            default:
                break;
        }

        if (attachmentStream == null) {
            return AttachmentsServlet.class.getResourceAsStream(REMOVED_ATTACHMENT_FILENAME);
        }

        return attachmentStream;
    }

    /**
     * With a revision the page is swapped for its historical instance; without one the
     * attachment's data revision names the cache entry, so newer data lands in a new cache
     * directory.
     */
    private static InputStream getRichPageAttachmentStream(String name, String projectId, String space, String containerId,
                                                           String revision) {

        IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).spaceAndName(space, containerId);
        if (revision != null) {
            richPage = (IRichPage) trackerService.getDataService().getVersionedInstance(richPage.getUri(), revision);
        }
        IRichPageAttachment attachment = richPage.getAttachment(name);
        if (attachment != null) {
            if (revision == null) {
                revision = attachment.getDataRevision();
            }

            // Check, fill, open: the file is written once per key and every request reads it from
            // disk. For project P, space S, page N, file a.png and revision 42 the file is
            // <cacheRoot>P/page/S/N/42/a.png.
            if (!cache.exists(projectId, AttachmentsServlet.Namespace.RICHPAGE, space, containerId, name, revision)) {
                cache.setData(projectId, AttachmentsServlet.Namespace.RICHPAGE, space, containerId, name, revision,
                        attachment.getDataStream());
            }

            return cache.getDataStream(projectId, AttachmentsServlet.Namespace.RICHPAGE, space, containerId, name,
                    revision);
        }

        return null;
    }

    /**
     * space and moduleName form the module location, e.g. "Specs" and "Req" give Specs/Req; a null
     * space uses the name alone.
     */
    private static InputStream getModuleAttachmentStream(String name, String projectId, String space, String moduleName,
                                                         String revision) {

        IProject project = trackerService.getProjectsService().getProject(projectId);
        ILocation modulLoc = space != null ? Location.getLocation(space).append(moduleName) : Location
                .getLocation(moduleName);
        IModule module = trackerService.getModuleManager().getModule(project, modulLoc);
        if (revision != null) {
            module = (IModule) trackerService.getDataService().getVersionedInstance(module.getUri(), revision);
        }
        IModuleAttachment attachement = module.getAttachment(name);
        if (attachement != null) {
            if (revision == null) {
                revision = attachement.getDataRevision();
            }

            if (!cache.exists(projectId, AttachmentsServlet.Namespace.MODULE, space, moduleName, name, revision)) {
                cache.setData(projectId, AttachmentsServlet.Namespace.MODULE, space, moduleName, name, revision,
                        attachement.getDataStream());
            }

            return cache.getDataStream(projectId, AttachmentsServlet.Namespace.MODULE, space, moduleName, name, revision);
        }

        return null;
    }

    /**
     * Same page and revision resolution as getRichPageAttachmentStream, without reading data or
     * touching the cache.
     */
    private static IAttachmentBase getRichPageAttachment(String name, String projectId, String space, String containerId, String revision) {

        IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).spaceAndName(space, containerId);

        if (revision != null) {
            richPage = (IRichPage) trackerService.getDataService().getVersionedInstance(richPage.getUri(), revision);
        }
        IRichPageAttachment attachment = richPage.getAttachment(name);
        return attachment;
    }

    /**
     * Same module and revision resolution as getModuleAttachmentStream, without reading data or
     * touching the cache.
     */
    public static IModuleAttachment getModuleAttachment(String name, String projectId, String space, String moduleName, String revision) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        ILocation modulLoc = space != null ? Location.getLocation(space).append(moduleName) : Location
                .getLocation(moduleName);
        IModule module = trackerService.getModuleManager().getModule(project, modulLoc);
        if (revision != null) {
            module = (IModule) trackerService.getDataService().getVersionedInstance(module.getUri(), revision);
        }

        IModuleAttachment attachement = module.getAttachment(name);
        return attachement;
    }

    /**
     * A document is chosen first: the deserialized documentLocation parameter if given, otherwise
     * the document containing the work item. A found document serves the attachment uncached, and
     * an IOException there gives null so the caller sends the placeholder.
     */
    private static InputStream getWorkItemAttachmentStream(String name, String projectId, String wiId, String revision,
                                                           String documentLocation) {

        IDocument document = null;
        if (documentLocation != null) {
            ILocation location = Location.deserializeLocation(documentLocation);
            document = trackerService.getDocumentsManager().getDocument(location);
        }

        IWorkItem workItem = trackerService.getWorkItem(projectId, wiId);
        if (revision != null) {
            // The versioned instance comes from the work item's own data service, and the
            // containing document is then looked up for that historical instance.
            workItem = (IWorkItem) workItem.getDataSvc().getVersionedInstance(workItem.getUri(), revision);
        }

        if (document == null) {
            document = trackerService.getDocumentsManager().getContainingDocument(workItem);
        }

        if (document != null) {
            try {
                return trackerService.getDocumentsManager().getAttachmentDataStream(document.getLocation(), name);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        }

        IAttachment attachment = workItem.getAttachment(name);
        if (attachment != null) {
            if (revision == null) {
                revision = attachment.getDataRevision();
            }
            // Work item cache paths have no space level, e.g. <cacheRoot>P/wi/WI-1/42/a.png.
            if (!cache.exists(projectId, AttachmentsServlet.Namespace.WORKITEM, null, wiId, name, revision)) {
                cache.setData(projectId, AttachmentsServlet.Namespace.WORKITEM, null, wiId, name, revision,
                        attachment.getDataStream());
            }

            return cache.getDataStream(projectId, AttachmentsServlet.Namespace.WORKITEM, null, wiId, name, revision);
        }

        return null;
    }

    private static IAttachment getWorkItemAttachment(String name, String projectId, String wiId, String revision) {
        // The literal string "null" as an id returns null before any lookup.
        if ("null".equals(wiId)) {
            return null;
        }

        IWorkItem workItem = trackerService.getWorkItem(projectId, wiId);
        if (revision != null) {
            workItem = (IWorkItem) workItem.getDataSvc().getVersionedInstance(workItem.getUri(), revision);
        }

        IAttachment attachement = workItem.getAttachment(name);
        return attachement;
    }

    /**
     * A non-blank revision wins; otherwise a timeStamp is turned into a revision through
     * repository history, and the result both selects the historical test run and names the cache
     * entry.
     */
    private static InputStream getTestRunAttachmentStream(String name, String projectId, String testRunId, String revision, @Nullable String timeStamp) {
        ITestRun testRun = testManagementService.getTestRun(projectId, testRunId);

        if (StringUtils.isEmptyTrimmed(revision) && timeStamp != null) {
            revision = getRevisionFromTimestamp(name, timeStamp, testRun);
        }

        if (revision != null) {
            testRun = (ITestRun) trackerService.getDataService().getVersionedInstance(testRun.getUri(), revision);
        }
        ITestRunAttachment attachement = testRun.getAttachment(name);
        if (attachement != null) {
            if (revision == null) {
                revision = attachement.getDataRevision();
            }

            if (!cache.exists(projectId, AttachmentsServlet.Namespace.TESTRUN, null, testRunId, name, revision)) {
                cache.setData(projectId, AttachmentsServlet.Namespace.TESTRUN, null, testRunId, name, revision,
                        attachement.getDataStream());
            }

            return cache.getDataStream(projectId, AttachmentsServlet.Namespace.TESTRUN, null, testRunId, name, revision);
        }

        return null;
    }

    /**
     * Searches the "attachments" folder beside the test run: for a test run location L it queries
     * L's parent plus attachments/<name> for changes from the timestamp to 2000000 ms after it.
     */
    @Nullable
    private static String getRevisionFromTimestamp(String name, @NotNull String timestamp, @NotNull ITestRun testRun) {
        if (name == null) {
            return null;
        }

        String revision = null;
        // The key joins name and timestamp directly, e.g. "a.png" and "5000" give "a.png5000".
        String key = name + timestamp;
        revision = (String) timeStampCache.get(key);

        if (revision != null) {
            return revision;
        }

        try {
            // The timestamp is taken as epoch milliseconds, since it goes straight into new
            // Date(long).
            long timeStampValue = Long.parseLong(timestamp);
            ILocation parent = testRun.getLocation().getParentLocation();
            ILocation attachmentsLoc = parent.append("attachments").append(name);
            Map<IRevisionMetaData, Collection<ILocationChangeMetaData>> changes = repositoryService
                    .getReadOnlyConnection(attachmentsLoc).getChanges(new Date(timeStampValue),
                            new Date(timeStampValue + 2000000L));

            // The first entry in the map's iteration order whose changes end at the attachment
            // name wins, and only that result is cached.
            for (Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> entry : changes.entrySet()) {
                revision = findRevisionInLocationChanges(name, entry);
                if (revision != null) {
                    timeStampCache.put(key, revision);
                    return revision;
                }
            }

        } catch (NumberFormatException e) {
            // Any failure is logged and null returned; nothing is cached, so the next request
            // tries again.
            logger.error("Wrong value of timeStamp parameter: " + timestamp, e);
        } catch (Exception e) {
            logger.error(e);
        }

        return null;
    }

    /**
     * Returns the revision name of the entry if any of its changes has a target location whose
     * last component equals the name, otherwise null.
     */
    @Nullable
    private static String findRevisionInLocationChanges(String name, @NotNull Map.Entry<IRevisionMetaData,
            Collection<ILocationChangeMetaData>> entry) {

        Collection<ILocationChangeMetaData> values = entry.getValue();
        for (ILocationChangeMetaData locationChangeMetaData : values) {
            if (!StringUtils.areEqual(name, locationChangeMetaData.getChangeLocationTo().getLastComponent())) {
                continue;
            }

            return entry.getKey().getName();
        }

        return null;
    }

    /**
     * A null file name leaves the response without Content-Type, caching, disposition or Expires
     * headers.
     */
    private static void setHeader(HttpServletResponse response, String filename, boolean viewInNewWindow) {
        if (filename == null) {
            return;
        }

        String extension = getExtension(filename);
        if (extension != null) {
            String mimeType = AttachmentBase.SupportedPreviewFormat.getMimeType(extension);
            // Unknown extensions fall back to image/<ext>, e.g. report.xyz gets image/xyz unless
            // SupportedPreviewFormat knows a type for it.
            response.setContentType(mimeType != null ? mimeType : "image/" + extension);
        }

        response.setHeader("Pragma", "public");
        response.setHeader("cache-control", "cache, must-revalidate");

        try {
            String headerValue;
            if (viewInNewWindow) {
                headerValue = "inline; filename*=" + encodeFileName(filename);
            } else {
                headerValue = "attachment; filename*=" + encodeFileName(filename);
            }

            response.addHeader("Content-Disposition", headerValue);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this wrapping is not expected to run.
            throw new RuntimeException(e);
        }

        response.setDateHeader("Expires", expireTime);
    }

    /**
     * setHeader calls this for both inline and attachment dispositions and wraps its checked
     * exception.
     */
    @NotNull
    private static String encodeFileName(@NotNull String filename) throws UnsupportedEncodingException {
        // This uses the extended filename form of Content-Disposition: a charset, an empty
        // language, then a percent-encoded value. For example, "a b.txt" becomes "UTF-8''a%20b.txt":
        // the form keeps a "+" literally, so the spaces that URLEncoder encodes as "+" are "%20".
        return "UTF-8''" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
    }

    /**
     * "a.png" gives "png", ".png" gives "png", while "a." and "noext" give null.
     */
    private static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }

        int index = filename.lastIndexOf('.');
        if (index >= 0 && index + 1 < filename.length()) {
            return filename.substring(index + 1, filename.length());
        }

        return null;
    }

    /**
     * Holds no state besides cacheRoot; each method rebuilds the file path from the same six key
     * parts through getPath, so exists, setData and getDataStream agree on a file only when given
     * identical arguments.
     */
    private static class AttachmentCache {

        /**
         * Read once at class initialization from the workDir system property; if it is unset,
         * string concatenation starts the root with "null".
         */
        private static final String cacheRoot = System.getProperty("workDir") + "/attachments-cache/";

        public AttachmentCache() {

        }

        // rejects paths that leave the cache root (e.g. names containing "..")
        private static boolean isInsideCacheRoot(String path) {
            // Both sides are made absolute and normalized, and Path.startsWith compares whole name
            // elements, so a sibling directory sharing the prefix does not match.
            try {
                Path root = Paths.get(cacheRoot).toAbsolutePath().normalize();
                return Paths.get(path).toAbsolutePath().normalize().startsWith(root);
            } catch (InvalidPathException | IOError | SecurityException e) {
                return false;
            }
        }

        InputStream getDataStream(String projectId, Namespace namespace, String space, String containerId,
                                  String attachmentId, String revision) {

            // A path outside the root or a missing file gives null, which the per-type lookups
            // pass on and getAttachmentStream turns into the placeholder.
            String path = getPath(projectId, namespace, space, containerId, attachmentId, revision);
            if (!isInsideCacheRoot(path)) {
                return null;
            }
            try {
                return new FileInputStream(path);
            } catch (FileNotFoundException e) {
                logger.error("Error reading attachment from cache. Path: " + path, e);
                return null;
            }
        }

        boolean exists(String projectId, Namespace namespace, String space, String containerId, String attachmentId,
                       String revision) {
            String path = getPath(projectId, namespace, space, containerId, attachmentId, revision);
            return isInsideCacheRoot(path) && new File(path).exists();
        }

        /**
         * Parts are joined as given and a null revision drops that level, e.g.
         * <cacheRoot>P/module/S/Req/a.png; isInsideCacheRoot is what keeps the result under the
         * root.
         */
        String getPath(String projectId, Namespace namespace, String space, String containerId,
                       String attachmentId, String revision) {
            if (revision != null) {
                return cacheRoot + projectId + '/' + namespace.publicId
                        + (space != null ? '/' + space : "") + '/' + containerId + '/' + revision + '/'
                        + attachmentId;
            }
            return cacheRoot + projectId + '/' + namespace.publicId
                    + (space != null ? '/' + space : "") + '/' + containerId + '/'
                    + attachmentId;
        }

        void setData(String projectId, Namespace namespace, String space, String containerId, String attachmentId,
                     String revision, InputStream data) {
            String path = getPath(projectId, namespace, space, containerId, attachmentId, revision);
            if (!isInsideCacheRoot(path)) {
                logger.warn("Error writing cache file: " + path);
                return;
            }
            // Parent directories are created on demand, since each key gets its own nested
            // directory.
            File cacheDir = new File(path).getParentFile();
            File tempFile = null;

            try {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // The data is written to a temporary file beside the cache file and renamed into
                // place only when complete, so exists() never sees a partly written file.
                tempFile = File.createTempFile("cache", ".tmp", cacheDir);
                FileOutputStream fout = new FileOutputStream(tempFile);
                try {
                    FileHelper.copyStreams(data, fout);
                } finally {
                    fout.close();
                }
                // REPLACE_EXISTING lets two writers of the same key both finish, with the later
                // move winning.
                Files.move(tempFile.toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable t) {
                logger.warn("Error writing cache file: " + path, t);
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }
    }
}
