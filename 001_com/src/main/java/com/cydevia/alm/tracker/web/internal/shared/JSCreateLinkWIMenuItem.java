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
     * Casts without checking the type, returns false for null, and otherwise compares the items
     * field by field. The parent is not compared, as comparing it and the children would recurse
     * back and forth through the parent and child links.
     */
    public boolean equals(Object object) {
        JSCreateLinkWIMenuItem other = (JSCreateLinkWIMenuItem) object;
        if (other == null) {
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
