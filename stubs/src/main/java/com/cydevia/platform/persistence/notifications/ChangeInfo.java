// Stand-in for the host's record of one object's change in a revision: its state before and after, and the revision's data.
package com.cydevia.platform.persistence.notifications;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.Location;

public final class ChangeInfo {

    /** The object as it was before the change (at the previous revision); null where not asked for or not readable. */
    public final IPObject before;

    /** The object as it is after the change (at the revision); null where not asked for or not readable. */
    public final IPObject after;

    /** The data of the revision of the change; null where the repository has no such revision. */
    public final IRevisionMetaData revMeta;

    private ChangeInfo(IPObject before, IPObject after, IRevisionMetaData revMeta) {
        this.before = before;
        this.after = after;
        this.revMeta = revMeta;
    }

    /** Reads the states of the object that are asked for: before at the previous revision, after at the revision. */
    public static ChangeInfo create(IPObject target, String revision, String previousRevision, boolean before, boolean after) {
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        IPObject beforeState = before && previousRevision != null ? read(dataService, target, previousRevision) : null;
        IPObject afterState = after ? read(dataService, target, revision) : null;
        IRevisionMetaData revMeta = null;
        if (revision != null) {
            IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
            IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
            revMeta = connection.getRevisionMetaData(Location.getLocation("/").setRevision(revision), false);
        }
        return new ChangeInfo(beforeState, afterState, revMeta);
    }

    private static IPObject read(IDataService dataService, IPObject target, String revision) {
        try {
            return revision == null ? target : dataService.getVersionedInstance(target.getUri(), revision);
        } catch (RuntimeException e) {
            // a state the persistence cannot give is left out
            return null;
        }
    }

    /** Drops what the states hold cached. */
    public void forget() {
        if (before != null) {
            before.forget();
        }
        if (after != null) {
            after.forget();
        }
    }
}
