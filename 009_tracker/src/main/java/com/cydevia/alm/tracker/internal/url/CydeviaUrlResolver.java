/*
 * Builds one composite URL resolver on first use and caches it, and holds helpers the resolvers
 * share: URL-decoding of path parts and choosing the revision of an object that was current at a
 * base revision. getInstance looks up the tracker and repository services on the platform and
 * orders the child resolvers; later calls return the same object.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CydeviaUrlResolver {
 
    private static IUrlResolver instance = null;
    
    public static IUrlResolver getInstance() {
        if (instance == null) {
            List<IUrlResolver> childResolvers = new ArrayList<IUrlResolver>();
            ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
            childResolvers.add(new WikiAttachmentUrlResolver(trackerService));
            childResolvers.add(new ModuleUrlResolver(trackerService));
            childResolvers.add(RichPageUrlResolver.getResolver(trackerService));
            childResolvers.add(new WorkItemUrlResolver(trackerService));
            // An optional resolver registered as a platform service goes after the tracker
            // resolvers and before the repository ones. It is skipped when none is registered.
            IUrlResolver contribution = (IUrlResolver)PlatformContext.getPlatform().lookupService(IUrlResolver.class);
            if (contribution != null) {
                childResolvers.add(contribution);
            }
            IRepositoryService repoService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);
            childResolvers.add(new RepositoryUrlResolver(repoService));
            childResolvers.add(new SvnWebClientUrlResolver(repoService));
            childResolvers.add(new HyperlinkDownloadUrlResolver(repoService));
            // Must stay last: it accepts every URL, so ParentUrlResolver would never reach a
            // resolver added after it.
            childResolvers.add(new GenericUrlResolver());
            
            instance = new ParentUrlResolver(childResolvers);
        }
        return instance;
    }
    
    /**
     * Decodes one URL part as UTF-8, so %20 and + both become a space. Null passes through.
     */
    public static String decode(String s) {
        try {
            return s != null ? URLDecoder.decode(s, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Without a base revision, returns the object's last revision. Otherwise keeps the last
     * history entry, in history order, whose numeric revision is at most the base; for entries 5,
     * 12 and 20 with base 15 the result is 12. Returns null when no entry qualifies, and a
     * non-numeric revision throws NumberFormatException.
     */
    public static String getLastRevision(IPObject obj, String baseRevision, ITrackerService trackerService) {
        if (baseRevision != null) {
            String revision = null;
            // A revisioned instance is replaced by the one whose local id has no revision, so the
            // history is read from the current object.
            if (obj.getRevision() != null) {
                IObjectId objId = obj.getObjectId().setLocalId(obj.getObjectId().getLocalId().removeRevision());
                obj = trackerService.getDataService().getInstance(objId);
            }
            IPObjectList history = trackerService.getDataService().getObjectHistory(obj);
            Iterator iter = history.iterator();
            while (iter.hasNext()) {
                IPObject oldObj = (IPObject)iter.next();
                if (isLessOrEqualRevision(oldObj.getRevision(), baseRevision)) {
                    revision = oldObj.getRevision();
                }
            }
            return revision;
        } else {
            return obj.getLastRevision();
        }
    }

    private static boolean isLessOrEqualRevision(String revision1, String revision2) {
        if (parseRevision(revision1) <= parseRevision(revision2)) {
            return true;
        }
        return false;
    }
    
    private static long parseRevision(String revision) {
        return Long.parseLong(revision);
    }
}
