/*
 * Describes a baseline: either a named, authored entry that points at a base revision and carries
 * a date and remove and modify permissions, or a bare revision made by fromRevision. getLabel
 * shows the name for a named baseline. For a bare revision it shows a localized baseline caption
 * with the revision, where CURRENT is replaced by its localized label.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Date;

public class JSBaseline implements IsSerializable {

    /**
     * Special base revision value; getBaseRevisionLabel swaps it for the localized "current" text.
     */
    public static final String CURRENT = "current"; //$NON-NLS-1$

    protected JSUser author;
    protected String baseRevision;
    protected String description;
    protected String name;
    protected Date date;
    protected boolean canRemove;
    protected boolean canModify;

    /**
     * Only fromRevision sets this. It switches getLabel from the name to the revision caption.
     */
    private boolean isRevision;

    public JSBaseline() {
    }

    public JSBaseline(JSUser author, String baseRevision, String description, String name) {
        this.author = author;
        this.baseRevision = baseRevision;
        this.description = description;
        this.name = name;
    }
    
    public JSUser getAuthor() {
        return author;
    }

    public String getBaseRevision() {
        return baseRevision;
    }

    public String getBaseRevisionLabel() {
        return CURRENT.equals(baseRevision) ? Localization.getString("definition.current") : baseRevision; //$NON-NLS-1$
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public boolean canRemove() {
        return canRemove;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean canModify() {
        return canModify;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLabel() {
        // For a revision the label is the localized baseline text, the colon text, a space and the
        // revision label. Otherwise it is the name.
        return isRevision ? Localization.getString("form.baseline.baseline") + Localization.getString("definition.colon") +  " " + getBaseRevisionLabel() : getName(); //$NON-NLS-1$
    }

    public static JSBaseline fromRevision(String revision) {
        // The revision serves as both base revision and name, with no author or description.
        JSBaseline baseline = new JSBaseline(null, revision, null, revision);
        baseline.isRevision = true;
        return baseline;
    }
}
