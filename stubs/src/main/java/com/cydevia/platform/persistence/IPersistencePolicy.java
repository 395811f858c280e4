// Stand-in for the host's rules on what the current user may do with objects.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

public interface IPersistencePolicy {

    /** Throws a SecurityException where the current user may not delete the object. */
    void checkCanDeleteInstance(IPObject object);

    /** Any logged-in user may read objects. */
    default boolean canReadInstances(String prototypeName, com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(com.cydevia.platform.security.ISecurityService.class).getCurrentUser() != null;
    }

    /** Creating objects needs the "create" administration permission. */
    default boolean canCreateInstances(String prototypeName, com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(com.cydevia.platform.security.ISecurityService.class)
                .hasPermission(com.cydevia.platform.security.AdministrationPermission.forAction("create"), contextId);
    }

    /** Changing objects needs the "modify" administration permission. */
    default boolean canModifyInstances(String prototypeName, com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(com.cydevia.platform.security.ISecurityService.class)
                .hasPermission(com.cydevia.platform.security.AdministrationPermission.forAction("modify"), contextId);
    }

    default ISecurityService getSecurityService() {
        return com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    default boolean canCreateInstance(IPObject object) {
        return canCreateInstances(object.getPrototype().getName(), object.getContextId());
    }

    default boolean canReadInstance(IPObject object) {
        return canReadInstances(object.getPrototype().getName(), object.getContextId());
    }

    default boolean canModifyInstance(IPObject object) {
        return canModifyInstances(object.getPrototype().getName(), object.getContextId());
    }

    /** A field may be changed where the object may be. */
    default boolean canModifyKey(IPObject object, String key) {
        return canModifyInstance(object);
    }

    default boolean canModifyKey(String prototypeName, String key, IContextId contextId) {
        return canModifyInstances(prototypeName, contextId);
    }

    default boolean canReadKey(IPObject object, String key) {
        return canReadInstance(object);
    }

    default boolean canAddElementToKey(IPObject object, String key) {
        return canModifyKey(object, key);
    }

    default boolean canRemoveElementFromKey(IPObject object, String key) {
        return canModifyKey(object, key);
    }

    default void checkCanModifyInstances(String prototypeName, IContextId contextId) {
        if (!canModifyInstances(prototypeName, contextId)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, contextId,
                    "Modifying " + prototypeName + " objects is not allowed");
        }
    }

    default void checkCanModifyKey(String prototypeName, String key, IContextId contextId) {
        if (!canModifyKey(prototypeName, key, contextId)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, contextId,
                    "Modifying field " + key + " of " + prototypeName + " is not allowed");
        }
    }

    default void checkCanModifyKey(IPObject object, String key) {
        if (!canModifyKey(object, key)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, object.getContextId(),
                    "Modifying field " + key + " is not allowed");
        }
    }

    default void checkCanReadKey(IPObject object, String key) {
        if (!canReadKey(object, key)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, object.getContextId(),
                    "Reading field " + key + " is not allowed");
        }
    }

    default void checkCanAddElementToKey(IPObject object, String key) {
        if (!canAddElementToKey(object, key)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, object.getContextId(),
                    "Adding to field " + key + " is not allowed");
        }
    }

    default void checkCanRemoveElementFromKey(IPObject object, String key) {
        if (!canRemoveElementFromKey(object, key)) {
            throw new PermissionDeniedException(getSecurityService().getCurrentUser(), null, object.getContextId(),
                    "Removing from field " + key + " is not allowed");
        }
    }

    /** Whether checkCanDeleteInstance passes. */
    default boolean canDeleteInstance(IPObject object) {
        try {
            checkCanDeleteInstance(object);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Whether the user may read objects of the prototype in the context. */
    default boolean canReadInstances(String userId, String prototypeName, IContextId contextId) {
        return userId != null;
    }

    /** Whether the user may read the object. */
    default boolean canReadInstance(String userId, IPObject object) {
        return userId != null && !object.isUnresolvable();
    }

    /** Computes ahead the custom sets the permission checks of these objects read; the stand-in keeps none, so nothing is computed ahead. */
    default void preEvaluateCustomSets(java.util.List<IPObject> objects) {
    }

    /** Deleting objects needs the "delete" administration permission. */
    default boolean canDeleteInstances(String prototypeName, IContextId contextId) {
        return getSecurityService().hasPermission(com.cydevia.platform.security.AdministrationPermission.forAction("delete"), contextId);
    }
}
