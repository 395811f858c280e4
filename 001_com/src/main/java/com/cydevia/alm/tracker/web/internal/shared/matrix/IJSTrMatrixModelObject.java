/*
 * Contract for objects placed on a matrix axis. Each can draw itself as a vertical header and
 * report or toggle link and suspect state against another matrix object. Each also tracks, reverts
 * and clones its pending changes for saving.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;
import java.util.Set;

public interface IJSTrMatrixModelObject extends IJSUIObject {
    
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE);
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE, boolean invert);
    /**
     * Link and suspect states are int codes; the revision implementation returns constants from
     * JSMatrixStates.
     */
    public int getLinkState(IJSTrMatrixModelObject mo, JSEnumOption role);
    public int getSuspectState(IJSTrMatrixModelObject mo, JSEnumOption role);
    /**
     * An implementation may answer by calling toggleLink back on the other object with itself, as
     * JSMatrixRevision does, so only one side holds the toggle logic.
     */
    public String toggleLink(IJSTrMatrixModelObject mo, JSLinkRoleOpt role);
    public String toggleSuspect(IJSTrMatrixModelObject mo, JSEnumOption role);
    public void addRoles(Set roles);
    public boolean isModified();
    public Set revert();
    public List filterLinks(IJSTrMatrixModelObject mo);
    public IJSTrMatrixModelObject cloneForSave();
}
