package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Link role option: besides the option itself it knows the opposite name, the work item types
 * the role may link from and to (null means any), and for OSLC the matching OSLC role and its
 * domains.
 */
public class JSLinkRoleOpt extends JSEnumOption {

    private static final long serialVersionUID = 1L;

    /**
     * Null allows every type, while an empty set allows none.
     */
    public LinkedHashSet<String> allowedFromTypes;
    public LinkedHashSet<String> allowedToTypes;
    private JSLinkRoleOpt oslcLinkRoleOpt;
    private LinkedHashSet<String> allowedOslcDomains;

    public JSLinkRoleOpt() {
        super();
    }

    public JSLinkRoleOpt(String id, String name, String iconURL) {
        super(id, name, iconURL);
    }

    public void setOppositeName(String oppositeName) {
        this.opositeName = oppositeName;
    }

    /**
     * Whether a link with this role may start at a work item of the type.
     */
    public boolean isAllowedFromType(String typeId) {
        // With allowedFromTypes = {"task"}, only "task" passes; with null, any type passes.
        return allowedFromTypes == null || allowedFromTypes.contains(typeId);
    }

    /**
     * Whether a link with this role may point to a work item of the type.
     */
    public boolean isAllowedToType(String typeId) {
        return allowedToTypes == null || allowedToTypes.contains(typeId);
    }

    public JSLinkRoleOpt getOslcLinkRoleOpt() {
        return oslcLinkRoleOpt;
    }

    public void setOslcLinkRoleOpt(JSLinkRoleOpt oslcLinkRoleOpt) {
        this.oslcLinkRoleOpt = oslcLinkRoleOpt;
    }

    /**
     * OSLC domains the role may link to; empty when none are known.
     */
    public Set<String> getAllowedOslcDomains() {
        // Returns a fresh empty set when unset, so adding to it stores nothing; use
        // setAllowedOslcDomains.
        return allowedOslcDomains != null ? allowedOslcDomains : new LinkedHashSet<String>();
    }

    public void setAllowedOslcDomains(LinkedHashSet<String> allowedOslcDomains) {
        this.allowedOslcDomains = allowedOslcDomains;
    }

    @Override
    public Object myClone() {
        JSLinkRoleOpt result = new JSLinkRoleOpt();
        copyValuesTo(result);
        return result;
    }

    @Override
    protected void copyValuesTo(IJSListItem other) {
        super.copyValuesTo(other);
        // other must be a JSLinkRoleOpt, or the cast throws ClassCastException.
        JSLinkRoleOpt result = (JSLinkRoleOpt) other;
        // The sets are copied, so changing them on the clone leaves the original unchanged. Null
        // stays null, which keeps its meaning of any type.
        result.allowedFromTypes = allowedFromTypes != null ? new LinkedHashSet<String>(allowedFromTypes) : null;
        result.allowedToTypes = allowedToTypes != null ? new LinkedHashSet<String>(allowedToTypes) : null;
        // The OSLC role is shared with the clone, not copied.
        result.oslcLinkRoleOpt = oslcLinkRoleOpt;
        result.allowedOslcDomains = allowedOslcDomains != null ? new LinkedHashSet<String>(allowedOslcDomains) : null;
    }
}
