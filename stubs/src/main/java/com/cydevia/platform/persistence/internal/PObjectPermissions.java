// Stand-in for the host's object permissions: an object can be read where it exists and a user is logged in (or the system acts).
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IPersistencePolicy;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectPermissions;

public class PObjectPermissions implements IPObjectPermissions {

    private final IPObject object;

    /** The object, for subclasses. */
    protected final IPObject pObject;

    public PObjectPermissions(IPObject object) {
        this.object = object;
        this.pObject = object;
    }

    @Override
    public boolean read() {
        return !object.isUnresolvable() && object.getDataSvc().getSecurityService().getCurrentUser() != null;
    }

    protected IPersistencePolicy policy() {
        return object.getDataSvc().getPersistencePolicy();
    }

    /** Whether the object exists and the policy lets the current user change it. */
    protected boolean isBasicallyModifiable() {
        return !object.isUnresolvable() && policy().canModifyInstance(object);
    }

    @Override
    public boolean modify() {
        return isBasicallyModifiable();
    }

    @Override
    public boolean modifyKey(String key) {
        return isBasicallyModifiable() && policy().canModifyKey(object, key);
    }

    @Override
    public boolean readKey(String key) {
        return read() && policy().canReadKey(object, key);
    }
}
