// Stand-in for the host's change of one object in one revision that carries no field differences (a creation, or
// a revision whose object could not be compared).
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Date;

public class Change implements IChange {

    private final String user;
    private final Date time;
    private final String revision;
    private final boolean creation;

    public Change(String user, Date time, String revision, boolean creation) {
        this.user = user;
        this.time = time;
        this.revision = revision;
        this.creation = creation;
    }

    @Override
    public IFieldDiff[] getDiffs() {
        return new IFieldDiff[0];
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public boolean isCreation() {
        return creation;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isInvalid() {
        return false;
    }
}
