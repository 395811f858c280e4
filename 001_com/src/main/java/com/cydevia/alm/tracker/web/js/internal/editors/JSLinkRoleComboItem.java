/*
 * Holds an immutable pair of a link role and a back-link flag. Equality and hashing use the role's
 * id and the flag, so items built from different role objects with the same id match.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class JSLinkRoleComboItem {

    public final JSLinkRoleOpt role;
    public final boolean backLink;

    public JSLinkRoleComboItem(JSLinkRoleOpt role, boolean backLink) {
        super();
        this.role = role;
        this.backLink = backLink;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values `Boolean.hashCode` uses for true and false.
        result = prime * result + (backLink ? 1231 : 1237);
        // A null role contributes 0, which keeps `hashCode` consistent with `equals` for null
        // roles.
        result = prime * result + (role == null ? 0 : role.getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JSLinkRoleComboItem other = (JSLinkRoleComboItem) obj;
        if (backLink != other.backLink) {
            return false;
        }
        // An item with a null role equals only itself (through the identity check above), even
        // against another item whose role is also null.
        if (role == null || other.role == null) {
            return false;
        }
        if (!JSSharedUtil.areEqual(role.getId(), other.role.getId())) {
            return false;
        }
        return true;
    }

}
