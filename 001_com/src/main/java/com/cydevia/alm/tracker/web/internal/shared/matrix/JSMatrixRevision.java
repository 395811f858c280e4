/*
 * Revision that acts as a matrix axis object. It draws itself as a vertical header of icon plus
 * message. Link state, toggling and filtering are handed to the counterpart, which must be a
 * JSTrMatrixWorkItem or the cast fails. Suspect marking is refused, and it never holds pending
 * changes.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JSMatrixRevision extends JSRevision implements IJSTrMatrixModelObject {

    /**
     * Defaults invert to true.
     */
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE) {
        renderVertical(builder, isMSIE, true);
    }

    /**
     * With invert on IE8, the div comes first and wraps the icon; otherwise the icon comes first
     * and the div takes the vertical style. The title tooltip is left out when isMSIE. Either
     * branch leaves one div open, which the message text fills and the last step closes.
     */
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE, boolean invert) {
        if (invert && CydeviaGWTUtil.isIE8()) {
            builder.appendElementStart("div", null, "margin-right:1px;", isMSIE ? "" : "title='" + getTooltip() + "'");
            builder.appendImage(this.getIconUrl(), "", "vertical-align:middle;padding-bottom:2px;", this.getMessage());
        } else {
            builder.appendImage(this.getIconUrl(), "", "vertical-align:middle", this.getMessage());

            builder.appendElementStart("div", null, JSTrMatrixWorkItem.getVerticalStyle(isMSIE), isMSIE ? "" : "title='" + getTooltip() + "'");
        }
        builder.appendText(this.getMessage());

        builder.appendElementEnd("div");
    }
    
    /**
     * Writes each character followed by a BR, and a space becomes a lone BR, so "ab c" gives a,
     * BR, b, BR, BR, c, BR. A null string writes nothing.
     */
    public static void appendVerticalTextFF(IHTMLBuilder builder, String s) {
        
        
        if (s == null) {
            return;
        }
        for (int j = 0; j < s.length(); j++) {
            char chr = s.charAt(j);
            if (String.valueOf(chr).equals(" ")) {
                builder.appendElementStart("BR", null, null, null);
                builder.appendElementEnd("BR");
            } else {
                builder.appendText(String.valueOf(chr));
                builder.appendElementStart("BR", null, null, null);
                builder.appendElementEnd("BR");
            }
        }
    }

    public String toggleLink(IJSTrMatrixModelObject mo, JSLinkRoleOpt role) {
        // Reverses the call with a null role, leaving the work item to do the toggle.
        return mo.toggleLink(this, null);
    }

    public int getLinkState(IJSTrMatrixModelObject mo, JSEnumOption role) {
        return ((JSTrMatrixWorkItem) mo).getRevisionLinkState(this);
    }

    public String toggleSuspect(IJSTrMatrixModelObject mo, JSEnumOption role) {
        // Nothing is toggled; the localized message is returned instead.
        return Localization.getString("form.matrix.message.cannotToggleSuspectOnRevision");
    }

    public int getSuspectState(IJSTrMatrixModelObject mo, JSEnumOption role) {
        return JSMatrixStates.STATE_NONE;
    }

    public void addRoles(Set roles) {
        // nop
    }

    /**
     * Always false, which is why revert returns an empty set and cloneForSave returns null.
     */
    public boolean isModified() {
        return false;
    }

    public Set revert() {
        return new HashSet();
    }

    public List filterLinks(IJSTrMatrixModelObject mo) {
        return ((JSTrMatrixWorkItem) mo).filterLinksToRevision(this);
    }

    @Override
    public IJSTrMatrixModelObject cloneForSave() {
        return null;
    }

    @Override
    public Object myClone() {
        // Fresh instance filled with the JSRevision values via copyValuesTo.
        JSMatrixRevision rev = new JSMatrixRevision();
        super.copyValuesTo(rev);
        return rev;
    }
}
