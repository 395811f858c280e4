/*
 * Models a work record whose getters read stored fields by key and cast them: the date, time
 * spent, user, comment, record type and owning work item. modifyExcludeKeysForCopyTo adds "id",
 * "project" and "workItem" to a caller-supplied set of keys to exclude.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Set;

public class WorkRecord extends UniqueObject implements IWorkRecord {

    /**
     * Each constructor only delegates to UniqueObject.
     */
    public WorkRecord(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public WorkRecord(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public WorkRecord(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    @Override
    public DateOnly getDate() {
        return (DateOnly) getValue("date");
    }

    @Override
    public DurationTime getTimeSpent() {
        return (DurationTime) getValue("timeSpent");
    }

    @Override
    public IUser getUser() {
        return (IUser) getValue("user");
    }

    @Override
    public String getComment() {
        return (String) getValue("comment");
    }

    @Override
    public IWorkRecordTypeOpt getType() {
        return (IWorkRecordTypeOpt) getValue("type");
    }

    @Override
    public IWorkItem getWorkItem() {
        return (IWorkItem) getValue("workItem");
    }

    /**
     * The caller's set is changed in place and nothing is returned, so keys already in it are
     * kept.
     */
    protected void modifyExcludeKeysForCopyTo(Set<String> excludeKeys) {
        excludeKeys.add("id");
        excludeKeys.add("project");
        excludeKeys.add("workItem");
    }
}
