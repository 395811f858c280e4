/*
 * Holds one change's author, revision, time, field diffs and creation, empty and invalid flags.
 * The values are set only by the constructor and returned as given.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.portal.shared.JSUser;

import java.util.Date;

public class JSChange implements IJSChange {

    private JSUser user;
    private String revision;
    private JSFieldDiff[] fieldDiffs;
    private boolean creation;
    private boolean empty;
    private boolean invalid;
    private Date time;

    /**
     * The argument order differs from the field order, with time third after revision, so callers
     * must pass the arguments in this order.
     */
    public JSChange(JSUser user, String revision, Date time, JSFieldDiff[] fieldDiffs, boolean creation, boolean empty, boolean invalid) {
        this.user = user;
        this.revision = revision;
        this.time = time;
        this.fieldDiffs = fieldDiffs;
        this.creation = creation;
        this.empty = empty;
        this.invalid = invalid;
    }

    @Override
    public JSFieldDiff[] getDiffs() {
        // Returns the array passed to the constructor, not a copy.
        return fieldDiffs;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public JSUser getUser() {
        return user;
    }

    @Override
    public boolean isCreation() {
        return creation;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

}
