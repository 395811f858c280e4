/*
 * Models one work item as a matrix cell owner and records pending link edits as flags on the
 * entries of two list values, "linkedWorkItems" and "linkedRevisions". The toggle methods flip an
 * entry between added, removed and unchanged, or flip its suspect flag, and report refusals as
 * localized messages. The state methods turn those flags into small integer codes for cells.
 * isModified, cloneForSave and revert then find, package or undo the pending flags. Every method
 * reads and edits the lists that getValue returns, so a toggle is seen by the later state, save
 * and revert calls.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSTrMatrixWorkItem extends JSWorkItem implements IJSTrMatrixModelObject {
    /**
     * Value key of the list of JSLinkedWorkItem entries, each with a role, a target URI and
     * added/removed/suspect flags.
     */
    private static final String LINKED_WORK_ITEMS_FIELD = "linkedWorkItems";
    /**
     * Value key of the list of JSRevision entries; these are matched by name, not by URI.
     */
    private static final String LINKED_REVISIONS_FIELD = "linkedRevisions";

    public JSTrMatrixWorkItem() {
        super();
    }

    public JSTrMatrixWorkItem(String uri, Map values) {
        super(uri, values);
    }

    /**
     * Builds a matrix wrapper around an existing work item by having it copy its values into this
     * instance; the implicit super() runs first.
     */
    public JSTrMatrixWorkItem(JSWorkItem wi) {
        wi.copyValuesTo((JSUIObject) this);
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // The withTooltip argument is not used; the cell always shows icon, id and title on one
        // line.
        idTitleIconRenderer(builder).withLink(withLink).noWrap(true).render();
    }

    @Override
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE) {
        renderVertical(builder, isMSIE, true);
    }

    @Override
    public void renderVertical(IHTMLBuilder builder, boolean isMSIE, boolean detectIE8) {
        // With detectIE8 false, or outside IE8, the icon goes before a rotated div; on IE8 the
        // icon goes inside an unrotated div with extra padding. In both branches isMSIE drops the
        // title attribute.
        if (!detectIE8 || !CydeviaGWTUtil.isIE8()) {
        	builder.appendImage(getIconUrl(), "", "vertical-align:middle", getIdAndTitle());
            builder.appendElementStart("div", null, getVerticalStyle(isMSIE), isMSIE ? "" : "title='" + getTooltip() + "'");
        } else {
			builder.appendElementStart("div", null, "margin-right:1px;",
					isMSIE ? "" : "title='" + getTooltip() + "'" );
            builder.appendImage(getIconUrl(), "", "vertical-align:middle;padding-bottom:2px;", getIdAndTitle());
        }
        builder.appendText(getIdAndTitle());
        // Closes the div opened in whichever branch ran above.
        builder.appendElementEnd("div");
    }

    public static String getVerticalStyle(boolean isMSIE) {
        // A rotation of -270 degrees looks the same as a 90 degree clockwise turn. The non-IE
        // string repeats it with the moz, webkit and o prefixes.
        return isMSIE ? "-ms-transform: rotate(-270deg);-ms-transform-origin:50% 50%;padding-left:6px;" :  "-moz-transform:rotate(-270deg); -moz-transform-origin: 50% 50%; -webkit-transform: rotate(-270deg); -webkit-transform-origin: 50% 50%; -o-transform: rotate(-270deg); -o-transform-origin: 50% 50%;padding-left:6px;";
    }

    @Override
    public String toggleLink(IJSTrMatrixModelObject to, JSLinkRoleOpt role) {
    	// Only work items go to the role-based path. Any other target is cast to JSMatrixRevision,
    	// so callers must pass one of these two types or the cast throws ClassCastException.
    	if (to instanceof JSTrMatrixWorkItem){
    		return toggleLinkToWI(to, role);
    	} else {
    		return toggleLinkToRevision((JSMatrixRevision)to);
    	}
    }
    
    /**
     * Returns null on success, or a localized message saying why the toggle was refused. The first
     * revision whose name equals the target's name decides the outcome.
     */
    private String toggleLinkToRevision(JSMatrixRevision to){
    	if (isReadOnly(LINKED_REVISIONS_FIELD)) {
    		return Localization.getString("form.matrix.cannotAddLinkedRevision.message");
    	}
    	String toName = to.getName();
    	List revisions = (List)getValue(LINKED_REVISIONS_FIELD);
		// A missing revision list counts as "cannot add"; unlike the work item path, no list is
		// created here.
		if (revisions == null) {
			return Localization.getString("form.matrix.cannotAddLinkedRevision.message");
		}
		for (Iterator iter = revisions.iterator(); iter.hasNext();) {
			JSRevision revision = (JSRevision) iter.next();
			if (toName.equals(revision.getName())) {
				// Three-way cycle: a pending add is dropped, a pending removal is cancelled, and
				// an untouched existing revision is marked removed if the field allows removal.
				if (revision.isAdded()) {
					// Removing during iteration is fine here because the method returns at once,
					// so the iterator is never advanced again.
					revisions.remove(revision);
				} else if (revision.isRemoved()) {
					revision.setRemoved(false);
				} else {
					if (!canRemove(LINKED_REVISIONS_FIELD)) {
						return Localization.getString("form.matrix.cannotRemoveLinkedRevision.message");
					}
					revision.setRemoved(true);
				}
				return null;
			}
		}
		if(canAdd(LINKED_REVISIONS_FIELD)){
			// The column object is cloned, so flagging it as added does not change the revision
			// shown as the matrix column.
			JSMatrixRevision clonedRevision = (JSMatrixRevision)to.myClone();
			clonedRevision.setAdded(true);
			revisions.add(clonedRevision);
			return null;
		} else{
			return Localization.getString("form.matrix.cannotAddLinkedRevision.message");
		}
    }
    
    /**
     * Checks read-only, role presence and role permission first. It then looks for exactly one
     * matching link and cycles its flags, or creates a new added link if none matches.
     */
    private String toggleLinkToWI(IJSTrMatrixModelObject to, JSLinkRoleOpt role) {
        if (isReadOnly(LINKED_WORK_ITEMS_FIELD)) {
            return Localization.getString("form.matrix.cannotAddLinkedWorkItem.message");
        }

        if (role == null) {
            return Localization.getString("form.matrix.selectRoleForCreate.message");
        }

        // The role must be among the field's allowed values and must permit the target's type; see
        // isAllowedRole.
        if (!isAllowedRole(role, (JSWorkItem)to)) {
            return Localization.getString("form.matrix.linkRoleNotAllowed.message", role.getLabel(), JSRendererFactory.getInstance().getLabel(this), JSRendererFactory.getInstance().getLabel(to));
        }
        
        String toUri = to.getUri();
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        JSLinkedWorkItem foundLink = null;
        // Two or more links matching the same role and target make the toggle ambiguous, so the
        // method refuses instead of picking one.
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                     if (isTheRightLink(role, toUri, link)) {
                         if (foundLink != null) {
                             return Localization.getString("form.matrix.moreThanOneLink.message");
                         } else {
                             foundLink = link;
                         }
                     }
            }
        } 
        
        if (foundLink != null) {
            if (foundLink.isAdded()) {
                // The loop has finished, so removing a pending-add link cannot disturb iteration.
                links.remove(foundLink);
            } else if (foundLink.isRemoved()) {
                foundLink.setRemoved(false);
            } else {
            	// Existing module structure links and derived-from links can't be removed from the
            	// matrix, even when the field allows removal.
            	if (foundLink.isModuleStructureLink) { 
                    return Localization.getString("form.matrix.cannotRemoveModuleLinks.message");
            	}
            	if (foundLink.isDerivedFromLink) {
                    return Localization.getString("form.matrix.cannotRemoveDerivedFromLinks.message");
            	}
                if (!canRemove(LINKED_WORK_ITEMS_FIELD)) {
                    return Localization.getString("form.matrix.cannotRemoveLinkedWorkItem.message");
                }
                foundLink.setRemoved(true);
            }
        } else {
            // The self-link check applies only when creating a link; an existing self-link can
            // still be toggled off.
            if (getUri().equals(to.getUri())) {
                return Localization.getString("richtext.sidebar.workItemProperties.cannotLinkWithItself");
            }
            if (!canAdd(LINKED_WORK_ITEMS_FIELD)) {
                return Localization.getString("form.matrix.cannotAddLinkedWorkItem.message");
            }
            if (role == null) {
                return Localization.getString("form.matrix.selectRoleForCreate.message");
            }
            JSTrMatrixWorkItem toWi = (JSTrMatrixWorkItem) to;
            // moduleURI and moduleRoleId come from the inherited work item. Adding a link with the
            // module role between two items of the same module is refused.
            if (moduleURI != null && moduleURI.equals(toWi.moduleURI) && moduleRoleId.equals(role.id)) {
            	return Localization.getString("form.matrix.cannotAddModuleLinks.message");
            }
            JSLinkedWorkItem link = new JSLinkedWorkItem();
            link.setAdded(true);
            // The role is cloned, so the new link does not share the caller's role object.
            link.role = (JSLinkRoleOpt) role.myClone();
            link.workitemURI = to.getUri();
            // When no list exists yet, a new one is stored with setValue so later getValue calls
            // find the added link.
            if (links == null) {
                links = new ArrayList();
                setValue(LINKED_WORK_ITEMS_FIELD, links);
            }
            links.add(link);
        }
        return null;
    }

    /**
     * The first allowed role equal to the requested one decides, by whether it permits the
     * target's type id. No allowed values, or no equal role, gives false.
     */
    private boolean isAllowedRole(JSLinkRoleOpt role, JSWorkItem to) {
    	IAllowedValues allowedRoles = getAllowedValues(LINKED_WORK_ITEMS_FIELD);
    	if (allowedRoles != null){
	    	for (Object currentRole : allowedRoles.get()) {
	    	    JSLinkRoleOpt allowedRole = (JSLinkRoleOpt) (IJSUIValue) currentRole;
	    		if(allowedRole.equals(role)){
	    			return allowedRole.isAllowedToType(to.getType().id);
	    		}
	    	}
    	}
    	return false;
    }
    
    @Override
    public String toggleSuspect(IJSTrMatrixModelObject to, JSEnumOption role) {
        // Revisions carry no suspect flag, so non-work-item targets are ignored silently with
        // null.
        if (!(to instanceof JSTrMatrixWorkItem)) {
            return null;
        }
        String toUri = to.getUri();
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        JSLinkedWorkItem foundLink = null;
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                // The role is a plain JSEnumOption here; a null role matches a link of any role.
                if (isTheRightLink(role, toUri, link)) {
                    if (foundLink != null) {
                        return Localization.getString("form.matrix.moreThanOneLink.message");
                    } else {
                        foundLink = link;
                    }
                }
            }
        }
        if (foundLink != null) {
            // Read-only is checked only once a link is found; with no matching link the call is a
            // silent no-op.
            if (isReadOnly(LINKED_WORK_ITEMS_FIELD)) {
                return Localization.getString("form.matrix.cannotModifyLinkedWorkItem.message");
            }
            // A suspect flag may be cleared on a self-link but never set on one.
            if (!foundLink.suspect && getUri().equals(to.getUri())) {
                return Localization.getString("form.matrix.cannotSetSuspectOnSelfLink.message");
            }
            foundLink.suspect = !foundLink.suspect;
        }
        return null;
    }
    
    /**
     * Back links never match. A null role matches any role; otherwise the role ids must be equal,
     * and the link's target URI must equal toUri.
     */
    private boolean isTheRightLink(JSEnumOption role, String toUri, JSLinkedWorkItem link) {
		if ((link != null) && (link.backLink))
			return false;
		
		if (((role == null) || ((link != null) && (link.role != null) && role.id.equals(link.role.id)))
				&& (toUri.equals(link.workitemURI))) {
			return true;
		}
		return false;
	}

    @Override
    public int getLinkState(IJSTrMatrixModelObject to, JSEnumOption role) {
        return getLinkState2(to, role, false);
    }
    
    /**
     * Looks up the item's feature selection map by feature URI and checks the stored role id.
     * Inside a baseline the key gets "%" plus the baseline, so "f1" becomes "f1%b" when the
     * baseline is "b".
     */
    public boolean hasLinkedFeature(@NotNull IJSTrMatrixModelObject feature, @NotNull String idRole) {
        String featureUri = feature.getUri();
        if (BaselineHelper.isInBaseline()) {
            featureUri += "%" + BaselineHelper.getBaseline();
        }
        JSFeatureSelection fs = (JSFeatureSelection)getValue(getFeatureSelectionId()); 
        if (fs != null && fs.getLinks().containsKey(featureUri)) {
            return idRole.equals(fs.getLinks().get(featureUri));
        }
        return false;
    }
    
    /**
     * Merges the codes of all matching links. The first code is kept while later ones agree, and
     * any disagreement gives 1. Since 0 is also the "unset" marker, order matters in suspect mode:
     * codes [0,3] give 3 but [3,0] give 1. No list or no match gives 0.
     */
    private int getLinkState2(IJSTrMatrixModelObject to, JSEnumOption role, boolean suspect) {
        if (!(to instanceof JSTrMatrixWorkItem)) {
            return 0;
        }
        String toUri = to.getUri();
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        if (links != null) {
            int resultState = 0;
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                if (isTheRightLink(role, toUri, link)) {
                    int state = getLinkState3(link, suspect);
                    if (resultState == 0) {
                        resultState = state;
                    } else if (resultState != state) {
                        return 1;
                    }
                }
            }
            return resultState;
        } else {
            return 0;
        }
    }

    /**
     * Non-suspect mode gives 2 for a pending add, 3 for a pending removal and 1 for an existing
     * link. Suspect mode gives 1 whenever suspect is set, 3 when it was set before but is now
     * cleared, and 0 otherwise.
     */
    private int getLinkState3(JSLinkedWorkItem link, boolean suspect) {
        if (suspect) {
            if (link.suspect) {
                if (link.oldSuspect) {
                    return 1;
                } else {
                    return 1;
                }
            } else {
                if (link.oldSuspect) {
                    return 3;
                } else {
                    return 0;
                }
            }
        } else {
            if (link.isAdded()) {
                return 2;
            } else if (link.isRemoved()) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int getSuspectState(IJSTrMatrixModelObject to, JSEnumOption role) {
        return getLinkState2(to, role, true);
    }

    /**
     * Uses the same 2/3/1 codes as work item links for the first revision with a matching name,
     * and 0 when none matches.
     */
    public int getRevisionLinkState(JSMatrixRevision to) {
    	String toName = to.getName();
    	List revisions = (List)getValue(LINKED_REVISIONS_FIELD);
    	if(revisions!=null){
    		for (Iterator iter = revisions.iterator(); iter.hasNext();) {
    			JSRevision revision = (JSRevision) iter.next();
    			if(toName.equals(revision.getName())){
    				 if (revision.isAdded()) {
    		                return 2;
    		            } else if (revision.isRemoved()) {
    		                return 3;
    		            } else {
    		                return 1;
    		            }
    			}
    		}
    	}
    	return 0;
    }
    
    @Override
    public void addRoles(Set roles) {
    	IAllowedValues allowed = getAllowedValues(LINKED_WORK_ITEMS_FIELD);
        if (allowed != null && allowed.get() != null) {
            for (Object element : allowed.get()) {
                addRole(roles, (JSLinkRoleOpt)element);
            }
        }
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                addRole(roles, link.role);
            }
        }
    }

    /**
     * Null roles are skipped. Duplicates are found by an equals scan over the set before each add.
     */
    private void addRole(Set roles, JSLinkRoleOpt role) {
        if (role == null) {
            return;
        }
        for (Iterator iter = roles.iterator(); iter.hasNext();) {
            if (role.equals(iter.next())) {
                return;
            }
        }
        roles.add(role);
    }

    @Override
    public boolean isModified() {
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                if (link.isModified() || link.isAdded() || link.isRemoved()) {
                    return true;
                }
            }
        }
        List revisions = (List) getValue(LINKED_REVISIONS_FIELD);
        if (revisions != null) {
            for (Iterator iter = revisions.iterator(); iter.hasNext();) {
                JSRevision revision = (JSRevision) iter.next();
                if (revision.isAdded() || revision.isRemoved()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set revert() {
        Set revertedLinksTo = new HashSet();
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        if (links != null) {
            // Walking backwards lets remove(i) drop entries without shifting the indices still to
            // be visited.
            for (int i = links.size() - 1; i >= 0; i--) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) links.get(i);
                // A modified link gets its old suspect flag, revision and role back. If it was
                // also a pending add, it is then removed anyway.
                if (link.isModified()) {
                    revertedLinksTo.add(link.workitemURI);
                    link.suspect = link.oldSuspect;
                    link.revision = link.oldRevision;
                    link.role = link.oldRole;
                }
                if (link.isRemoved()) {
                    revertedLinksTo.add(link.workitemURI);
                    link.setRemoved(false);
                } else if (link.isAdded()) {
                    revertedLinksTo.add(link.workitemURI);
                    // With an int argument this calls List.remove(int index), not remove(Object).
                    links.remove(i);
                }
            }
        }
        List revisions = (List) getValue(LINKED_REVISIONS_FIELD);
        if (revisions != null) {
        	// Reverted revisions are reported by getUri, whereas toggling matches them by name.
        	for (int i = revisions.size() - 1; i >= 0; i--) {
                JSRevision revision = (JSRevision) revisions.get(i);
                if (revision.isRemoved()) {
                    revertedLinksTo.add(revision.getUri());
                    revision.setRemoved(false);
                } else if (revision.isAdded()) {
                    revertedLinksTo.add(revision.getUri());
                    revisions.remove(i);
                }
        	}
        }
        return revertedLinksTo;
    }

    @Override
    public List filterLinks(IJSTrMatrixModelObject to) {
    	// Non-work-item targets give an empty list; revision entries are found through
    	// filterLinksToRevision.
    	if(to instanceof JSTrMatrixWorkItem){
    		return filterLinksToWI(to);
    	} else { 
    		return new ArrayList();
    	}
    }
    
    /**
     * The list is scanned from its end, so matching revisions come back in reverse list order.
     */
    public List filterLinksToRevision(JSMatrixRevision to){
    	List result = new ArrayList();
    	String toName = to.getName();
    	List revisions = (List)getValue(LINKED_REVISIONS_FIELD);
    	if(revisions==null){
    		return result;
    	}
    	for(int i = revisions.size() - 1; i >= 0; i--){
    		JSRevision revision = (JSRevision) revisions.get(i);
    		if(toName.equals(revision.getName())){
    			result.add(revision);	
    		}
    	}
    	return result;
    }
    
    /**
     * Matches on target URI alone, so links of every role, back links included, are returned.
     */
    private List filterLinksToWI(IJSTrMatrixModelObject to){
        List result = new ArrayList();
        String toUri = to.getUri();
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                if (toUri.equals(link.workitemURI)) {
                    result.add(link);
                }
            }
        }
        return result;
    }

    @Override
    public IJSTrMatrixModelObject cloneForSave() {
        List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
        List modifiedLinks = new ArrayList();
        if (links != null) {
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
                if (link.isModified() || link.isAdded() || link.isRemoved()) {
                    // The changed link objects themselves are shared with the new object, not
                    // copied.
                    modifiedLinks.add(link);
                }
            }
        }
        List revisions = (List)getValue(LINKED_REVISIONS_FIELD);
        List modifiedRevisions = new ArrayList();
        if(revisions!=null){
        	 for (Iterator iter = revisions.iterator(); iter.hasNext();) {
                 JSRevision revision = (JSRevision) iter.next();
                 if (revision.isAdded() || revision.isRemoved()) {
                     modifiedRevisions.add(revision);
                 }
             }
        }
        if (modifiedLinks.size() == 0 && modifiedRevisions.size() == 0) {
            return null;
        }
        JSTrMatrixWorkItem result = new JSTrMatrixWorkItem();
        result.setUri(getUri());
        // An empty change list leaves its field unset on the result instead of storing an empty
        // list.
        if (modifiedLinks.size() > 0) {
            result.setValue(LINKED_WORK_ITEMS_FIELD, modifiedLinks);
        }
        if (modifiedRevisions.size() > 0){
        	result.setValue(LINKED_REVISIONS_FIELD, modifiedRevisions);
        }
        return result;
    }

	/**
	 * Expects the links list to exist already; unlike toggleLinkToWI, this method does not create
	 * it.
	 */
	public void addLinkedWI(JSLinkedWorkItem linkedWI) {
		List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
		links.add(linkedWI);
	}

	/**
	 * Returns false when there is no list or when no entry equals the given link.
	 */
	public boolean removeLinkedWI(JSLinkedWorkItem linkedWI) {
		List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);
		
		if ((links == null) || (!links.remove(linkedWI))) {
			return false;
		}
				
		return true;
	}

	public boolean containsLinkedWI(JSLinkedWorkItem linkedWI) {
		List links = (List) getValue(LINKED_WORK_ITEMS_FIELD);

		return (links != null) && links.contains(linkedWI);
	}
}
