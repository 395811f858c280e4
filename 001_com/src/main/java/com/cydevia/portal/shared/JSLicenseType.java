/*
 * Wraps one license type (id, concurrent or named, label, remaining count) as a UI value whose
 * only visible output is a localized label. getLabel picks the message key from the concurrent
 * flag, and every render variant funnels into render, which appends that label as plain text. The
 * table-rendering methods produce no output, so this value shows up only inline.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSLicenseType implements IJSUIValue {
    
    protected String typeId;
    protected boolean concurrent;
    protected String typeLabel;
    /**
     * Used only in the named-license label; a concurrent license's label ignores it.
     */
    protected int remainingCount;

    /**
     * Leaves all fields at their defaults (null, false, 0), so getLabel would then build the
     * named-license label with a null type label and count "0".
     */
    public JSLicenseType() {
        
    }
    
    public JSLicenseType(String theTypeId, boolean theConcurrent, String theTypeLabel, int theRemainingCount) {
        typeId         = theTypeId;
        concurrent     = theConcurrent;
        typeLabel      = theTypeLabel;
        remainingCount = theRemainingCount;
        
    }
    
    /**
     * Returns the id of this license type.
     */
    public String getTypeId() {
        return typeId;
    }
    
    /**
     * Returns the label for this license type.
     */
    public String getTypeLabel() {
        return typeLabel;
    }

    /**
     * Returns if this license is a concurrent or a named one.
     */
    public boolean isConcurrent() {
        return concurrent;
    }

    public String getIconUrl() {
        return null;
    }

    /**
     * Concurrent licenses use "license.concurrent" with just the type label; named ones use
     * "license.named" with the type label and the count as a string, e.g. label "Pro" with 3
     * remaining passes "Pro" and "3".
     */
    public String getLabel() {
        if (concurrent) {
            return Localization.getString("license.concurrent", typeLabel);
        } else {
            return Localization.getString("license.named", typeLabel, String.valueOf(remainingCount));
        }
    }
    
    public String getTooltip() {
        return null;
    }

    /**
     * Both flags are ignored; the label is appended as text, not HTML.
     */
    public void render(IHTMLBuilder builder, boolean useLinks, boolean useTooltips) {
        builder.appendText(getLabel());
    }

    /**
     * Delegates with tooltips forced on; the output is the same full label.
     */
    public void renderShort(IHTMLBuilder builder, boolean useLinks) {
        render(builder, useLinks, true);
    }

    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean useHTMLmarkup, boolean useTooltips) {
        //TODO not implemented yet
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        //TODO not implemented yet
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean useTooltips) {
        //TODO not implemented yet
    }

    public void renderTableStart(IHTMLBuilder builder) {
        //TODO not implemented yet
    }

    public void ensureTableDebugId(@NotNull String debugId) {
        //TODO not implemented yet
    }

    /**
     * numLines does not change the output; this goes through the three-argument render.
     */
    public void render(IHTMLBuilder builder, boolean useLinks, boolean useTooltips, int numLines) {
        render(builder, useLinks, true);
    }
}
