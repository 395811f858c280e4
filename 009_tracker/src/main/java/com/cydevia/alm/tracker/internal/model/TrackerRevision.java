/*
 * Revision that finds the work items linked to it in two ways. The derived query finds items whose
 * linkedRevisions field names this revision. The direct query is one the tracker service builds
 * from the revision message. getLinkedWIs merges both results without duplicates, and
 * getLinkedWIsQuery joins both queries into one. No constructor sets the tracker service, so
 * setTrackerService must be called before any of these methods.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.persistence.spi.Revision;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TrackerRevision extends Revision implements ITrackerRevision {

    private ITrackerService trackerService;

    public TrackerRevision(IDataService svc, IPrototype prototype) {
        super(svc, prototype);
    }

    public TrackerRevision(IDataService svc, SubterraURI uri) {
        super(svc, uri);
    }

    public TrackerRevision(IDataService svc, SubterraURI uri, IDataObject dao) {
        super(svc, uri, dao);
    }

    @Override
    public IPObjectList getLinkedWIs() {
        // The set drops work items found by both queries. The order of the resulting list follows
        // the set, not either query.
        Set result = new HashSet();
        result.addAll(getLinkedWIsDerived());
        result.addAll(getLinkedWIsDirect());
        return new PObjectList(
            getDataSvc(),
            new ArrayList(result)
        );
    }

    @Override
    public IPObjectList getLinkedWIsDerived() {
        String query = getLinkedWIsDerivedQuery();
        // getLinkedWIsDerivedQuery as written here always returns a string, so this empty-list
        // branch is not reached through this class's own query.
        if (query == null) {
            return PObjectList.getEmptyReadOnlyList(trackerService.getDataService());
        }
        return trackerService.queryWorkItems(query, null);
    }

    @Override
    public String getLinkedWIsDerivedQuery() {
    	// For a revision named 1234 the query is "linkedRevisions:1234".
    	return new StringBuilder("linkedRevisions:").append(getName()).toString();
    }


    @Override
    public IPObjectList getLinkedWIsDirect() {
        String query = getLinkedWIsDirectQuery();
        if (query == null) {
            // A null direct query means the message yields no links, and an empty read-only list
            // is returned.
            return PObjectList.getEmptyReadOnlyList(trackerService.getDataService());
        }
        return trackerService.queryWorkItems(query, null);
    }

    @Override
    public String getLinkedWIsDirectQuery() {
        return trackerService.getLinkedWIsDirectQueryFromMessage(getMessage());
    }

    @Override
    public String getLinkedWIsQuery() {
        String linkedWIs = getLinkedWIsDirectQuery();
        String linkingWIs = getLinkedWIsDerivedQuery();
        // With no direct query only the derived one is returned. Otherwise the result looks like
        // "(direct) OR (linkedRevisions:1234)".
        if (linkedWIs == null) {
            return linkingWIs;
        }
        return "(" + linkedWIs + ") OR (" + linkingWIs + ")";
    }

    @Override
    public ITrackerUser getTrackerUser() {
        // A revision without a string author gives a null tracker user.
        String author = getStringAuthor();
        return author != null
            ? trackerService.getTrackerUser(author)
            : null;
    }

    public void setTrackerService(ITrackerService service) {
        this.trackerService = service;
    }

}
