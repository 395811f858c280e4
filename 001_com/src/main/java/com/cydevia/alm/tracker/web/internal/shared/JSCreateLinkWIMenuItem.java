package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;

public class JSCreateLinkWIMenuItem implements IsSerializable {

    public boolean separator;
    public String label;
    public JSLinkRoleOpt role;
    public JSEnumOption type;
    public JSDuplicateAction duplicateAction;
    public JSCreateLinkWIMenuItem parent;
    public ArrayList<JSCreateLinkWIMenuItem> children;
    
    /**
     * Casts without checking the type, and the super.equals call runs first, so all the field
     * comparisons below only take effect when that inherited check passes.
     */
    public boolean equals(Object object) {
        JSCreateLinkWIMenuItem other = (JSCreateLinkWIMenuItem) object;
        if (!super.equals(object)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(label, other.label)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(role, other.role)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(type, other.type)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(duplicateAction, other.duplicateAction)) {
            return false;
        }
        // Comparing parent here, and children below, can recurse back and forth through the parent
        // and child links.
        if (!JSSharedUtil.areEqual(parent, other.parent)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(children, other.children)) {
            return false;
        }
        if (separator != other.separator) {
            return false;
        }
        return true;
    }
    
    /**
     * Walks up the parent chain to the nearest item with a type set; returns null when no item in
     * the chain has one.
     */
    public JSEnumOption getDefinedOrParentType() {
        if (type!=null) {
            return type;
        }
        if (parent!=null) {
            return parent.getDefinedOrParentType();
        }
        return null;
    }
    
    /**
     * Walks up the parent chain to the nearest item with a role set; returns null when no item in
     * the chain has one.
     */
    public JSLinkRoleOpt getDefinedOrParentRole() {
        if (role!=null) {
            return role;
        }
        if (parent!=null) {
            return parent.getDefinedOrParentRole();
        }
        return null;
    }
}
