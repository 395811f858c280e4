/*
 * Resolves wiki attachment download URLs to attachment content streams. A URL is recognized by the
 * wiki download path prefix, either at the start of the string or as the path of a full URI. The
 * text after the prefix has its query removed and is split into an optional project, an optional
 * space, a page and an attachment name. The resulting info object then loads either a test run,
 * when the space is "_testruns", or a wiki page, in both cases at the info's revision. It then
 * opens the named attachment's stream, unless a temp file name is set, which is served instead.
 */
package com.cydevia.alm.tracker.internal.url;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiAttachmentUrlResolver implements IUrlResolver
{
    public static final String WIKI_ATTACHMENT_URL_PREFIX = "/cydevia/wiki/bin/download/";

    private ITrackerService trackerService;
    private ITestManagementService testManagementService;

    public WikiAttachmentUrlResolver(final ITrackerService trackerService)
    {
        this.trackerService = trackerService;
        // Calls the @Inject setter through the global injector; this is how testManagementService
        // gets set, and test run attachments need it in resolve.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestManagementService(final ITestManagementService testManagementService)
    {
        this.testManagementService = testManagementService;
    }

    @Override
    public boolean canResolve(final String url)
    {
        return isWikiAttachmentUrl(url);
    }

    @Override
    public InputStream resolve(final String url)
    {
        AttachmentInfoForWikiBasedContainer info = readAttachmentInfo(url);
        return info != null ? info.getAttachmentStream(testManagementService, trackerService) : null;
    }

    private static boolean isWikiAttachmentUrl(final String url)
    {
        return WorkItemUrlResolver.isWorkItemAttachmentUrlImpl(url, WIKI_ATTACHMENT_URL_PREFIX);
    }

    @Nullable
    public static AttachmentInfoForWikiBasedContainer readAttachmentInfo(@NotNull final String url)
    {
        if (!isWikiAttachmentUrl(url))
        {
            return null;
        }
        // Only the path decides the result; any query text, such as a revision, is cut off before
        // parsing.
        String suffix = WorkItemUrlResolver.getSuffix(url, WIKI_ATTACHMENT_URL_PREFIX);
        int queryPartPosition = suffix.indexOf('?');
        if (queryPartPosition > -1)
        {
            suffix = suffix.substring(0, queryPartPosition);
        }
        return parsePath(suffix);
    }

    @Nullable
    private static AttachmentInfoForWikiBasedContainer parsePath(final String path)
    {
        String[] parts = path.split("/");
        // Accepted shapes: "page/Home/img.png" gives space "_default", document "Home" and
        // attachment "img.png". "project/P/page/Docs/Home/img.png" gives project "P", space
        // "Docs", document "Home" and attachment "img.png".
        if (parts.length < 3 || parts.length > 6)
        {
            return null;
        }
        AttachmentInfoForWikiBasedContainer info = new AttachmentInfoForWikiBasedContainer();
        int index = 0;
        if ("project".equals(parts[0]))
        {
            info.project = CydeviaUrlResolver.decode(parts[1]);
            index = 2;
        }
        if (!"page".equals(parts[index]))
        {
            return null;
        }
        index++;
        // Exactly three segments after "page" means a space segment is present; otherwise the
        // space falls back to "_default".
        if (parts.length - index == 3)
        {
            info.space = CydeviaUrlResolver.decode(parts[index]);
            index++;
        }
        else
        {
            info.space = "_default";
        }
        info.document = CydeviaUrlResolver.decode(parts[index]);
        info.attachment = CydeviaUrlResolver.decode(parts[index + 1]);
        return info;
    }

    public static class AttachmentInfoForWikiBasedContainer extends ModuleUrlResolver.AttachmentInfo
    {
        @Nullable
        private IWikiPage getWikiPage(@NotNull final ITrackerService trackerService)
        {
            // Without a project, the page is looked up in the global "default" context. The page
            // id is a WikiPage local id contained in the space's moduleFolder id.
            IContextId contextId;
            if (project != null)
            {
                IProject project = trackerService.getTrackerProject(this.project);
                contextId = project.getContextId();
            }
            else
            {
                contextId = ContextId.getGlobalContextId("default");
            }
            ILocalId spaceId = LocalId.getLocalId("moduleFolder", space);
            ILocalId pageId = LocalId.getLocalIdWithContainer("WikiPage", spaceId, document);
            IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, pageId);
            return (IWikiPage)trackerService.getDataService().getVersionedInstance(objectId, revision);
        }

        @Nullable
        public InputStream getAttachmentStream(@NotNull final ITestManagementService testManagementService, @NotNull final ITrackerService trackerService)
        {
            // A temp file name takes precedence over the project, space and document values.
            if (tempFileName != null)
            {
                return ModuleUrlResolver.getTempFileStream(tempFileName);
            }
            IAttachmentBase attachement = null;
            // In the "_testruns" space the document segment is a test run id. The test run is
            // looked up in the project and then fetched at the requested revision.
            if ("_testruns".equals(space))
            {
                ITestRun testRun = testManagementService.getTestRun(project, document);
                testRun = (ITestRun)testRun.getDataSvc().getVersionedInstance(testRun.getObjectId(), revision);
                if (testRun != null && !testRun.isUnresolvable())
                {
                    attachement = testRun.getAttachment(attachment);
                }
            }
            else
            {
                IWikiPage wikiPage = getWikiPage(trackerService);
                if (wikiPage != null && !wikiPage.isUnresolvable())
                {
                    attachement = wikiPage.getAttachment(attachment);
                }
            }
            // An unresolvable test run or page leaves the attachment null. Both that case and an
            // unresolvable attachment return null here.
            if ((attachement == null) || attachement.isUnresolvable())
            {
                return null;
            }
            return attachement.getDataStream();
        }
    }
}
