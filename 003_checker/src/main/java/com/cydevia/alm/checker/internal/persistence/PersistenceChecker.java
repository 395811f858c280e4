/*
 * Compares each work item of a project with the newest entry in its stored history and collects
 * any differences as checker messages. checkProject fetches the project's work items and passes
 * them to checkWorkItems. That method runs checkWorkItem with severity 1 for each item. If that
 * pass finds a problem, it clears the item's cached data and checks the item again with severity
 * 2. All messages go into one list, which checkProject returns.
 */
package com.cydevia.alm.checker.internal.persistence;

import com.cydevia.alm.checker.AbstractProjectChecker;
import com.cydevia.alm.checker.IChecker;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.model.IRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PersistenceChecker extends AbstractProjectChecker {
    /**
     * Must be set through setTrackerService before checkProject runs, because it is dereferenced
     * without a null check.
     */
    private ITrackerService trackerService;

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    protected List checkProject(IProject project, ILogger logger) {
        List<IChecker.Message> msgs = new ArrayList<>();
        checkWorkItems(msgs, trackerService.queryWorkItems(project, null, null), logger);
        return msgs;
    }

    private void checkWorkItems(List<IChecker.Message> msgs, List<IWorkItem> wis, ILogger logger) {
        if (wis.isEmpty()) {
            return;
        }
        logger.info(" - processing " + wis.size() + " work items");
        for (IWorkItem wi : wis) {
            try {
                // Messages from the first pass stay in msgs, so a mismatch that goes away after
                // the cache clear still leaves its severity-1 message, and one that persists is
                // reported at both severities.
                if (!checkWorkItem(msgs, 1, wi, logger)) {
                    // clear caches before rechecking
                    trackerService.getDataService().clearCaches(Collections.singleton(wi.getUri()));
                    checkWorkItem(msgs, 2, wi, logger);
                }
            } catch (UnresolvableObjectException e) {
                logger.error("Unresolvable workitem found: " + wi.getUri());
            }
        }
    }

    /**
     * Returns true when the item passes or is skipped as a document object, and false once any
     * check has added a message. A missing updated date or an empty history returns early, so the
     * later comparisons never run in those cases.
     */
    private boolean checkWorkItem(List<IChecker.Message> msgs, int msgSeverity, IWorkItem wi, ILogger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(" - processing work item " + wi.getUri());
        }

        if (trackerService.getDocumentsManager().isDocumentObject(wi)) {
            if (logger.isDebugEnabled()) {
                logger.debug(" - skipping: work item is from live document");
            }
            return true;
        }

        Date updated = wi.getUpdated();
        if (updated == null) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " has no updated field", null));
            if (logger.isDebugEnabled()) {
                logger.debug(" - skipping: updated field is not set");
            }
            return false;
        }

        List<IWorkItem> history = trackerService.getDataService().getObjectHistory(wi);
        if (history.isEmpty()) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " has no history", null));
            if (logger.isDebugEnabled()) {
                logger.debug(" - skipping: no history");
            }
            return false;
        }

        boolean success = true;
        // Treats the last history entry as the newest version and compares the live item against
        // its revision time and collection sizes.
        IWorkItem newestVersion = history.get(history.size() - 1);
        String revision = newestVersion.getRevision();

        IRevision revisionObj = trackerService.getDataService().getRevision(newestVersion.getContextId(), revision);
        Date revisionDate = revisionObj.getCreated();

        // Allows a 10-second tolerance: with updated at 12:00:00, a revision created at 12:00:08
        // passes and one created at 12:00:11 is reported.
        if (revisionDate.after(addSeconds(updated, 10))) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " is older than its newest version " + newestVersion.getUri() + ": " + updated.getTime() + " < " +
                    revisionDate.getTime(), null));
            success = false;
        }
        // Each size check sets success independently rather than returning, so every mismatch
        // found is reported in the same pass.
        if (wi.getComments().size() != newestVersion.getComments().size()) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " has different number of comments than its newest version " + newestVersion.getUri(), null));
            success = false;
        }
        if (wi.getWorkRecords().size() != newestVersion.getWorkRecords().size()) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " has different number of work records than its newest version " + newestVersion.getUri(), null));
            success = false;
        }
        if (wi.getAttachments().size() != newestVersion.getAttachments().size()) {
            msgs.add(new IChecker.Message(msgSeverity, "Work item " + wi.getUri() + " has different number of attachments than its newest version " + newestVersion.getUri(), null));
            success = false;
        }

        return success;
    }

    @SuppressWarnings("SameParameterValue")
    private Date addSeconds(Date d, int seconds) {
        // Converts seconds to milliseconds; the single caller passes 10, which adds 10000 ms.
        return new Date(d.getTime() + seconds * 1000);
    }
}
