/*
 * Read-only view of one recorded change: who made it, when, at which revision, how it is
 * classified, and its field diffs.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.portal.shared.JSUser;

import java.util.Date;

public interface IJSChange {

    public JSUser getUser();

    public Date getTime();

    public String getRevision();

    public boolean isInvalid();

    public boolean isEmpty();

    public boolean isCreation();

    public JSFieldDiff[] getDiffs();

}
