/*
 * Answers what the current user may do with a document (a Module) by chaining several kinds of
 * check: the tracker policy's canUseModules gate, base-class modifiability, security-service
 * permissions evaluated in the module's context, and license features. Rights to create work items
 * and comments are tested by building throwaway objects as the system user and asking the policy
 * whether such an instance may be created. modify and reuse depend on createWorkItemOfTypes, which
 * filters the module's allowed types through createWorkItemOfType, while rename and changeType
 * reuse manageDocument.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IDocumentPermissions;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.internal.ManageDocumentPermission;
import com.cydevia.platform.persistence.internal.ManageSignaturesDocumentPermission;
import com.cydevia.platform.persistence.internal.ModifyDocumentContentPermission;
import com.cydevia.platform.persistence.internal.ModifyDocumentFieldsPermission;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.platform.persistence.internal.SignDocumentPermission;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DocumentPermissions extends PObjectPermissions implements IDocumentPermissions {

    public DocumentPermissions(@NotNull Module module) {
        super(module);
    }

    /**
     * The cast relies on pObject being the Module given to the constructor, which accepts nothing
     * else.
     */
    private Module getModule() {
        return (Module) pObject;
    }

    /**
     * Built as the system user so that creating the probe is not itself blocked for the current
     * user; the type id is written into the data object and set back with setDao so the later
     * policy check sees an item of the requested type.
     */
    private IWorkItem getTestWorkItem(final String typeId) {
        return pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IWorkItem>() {
            @Override
            public IWorkItem run() {
                WorkItem wi = (WorkItem) getModule().createWorkItemInternal(false, null);
                IDataObject dao = wi.getData();
                dao.setValue("type", typeId);
                wi.setDao(dao);
                return wi;
            }
        });
    }

    private IModuleComment getTestComment() {
        return pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<IModuleComment>() {
            @Override
            public IModuleComment run() {
                // Empty plain text is enough, since the comment only serves as a probe for the
                // policy in comment().
                return getModule().createComment(Text.plain(""));
            }
        });
    }

    /**
     * Module-level gate checked first by modify, rename, reuse and createWorkItemOfType.
     */
    private boolean canUse() {
        return getModule().getTrackerService().getTrackerPolicy().canUseModules();
    }

    @Override
    public boolean modify() {
        if (!canUse() || !super.modify()) {
            return false;
        }
        // A module that allows no work item types needs no creatable type to be modifiable;
        // otherwise at least one allowed type must pass createWorkItemOfType, e.g. allowed types a
        // and b with only b creatable gives true.
        if (getModule().getAllowedWITypes().isEmpty()) {
            return true;
        }
        return !createWorkItemOfTypes().isEmpty();
    }

    @Override
    public boolean rename() {
        if (!canUse() || !isBasicallyModifiable() || !manageDocument()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean reuse() {
        // Unlike modify, an empty allowed-type list makes reuse false, because
        // createWorkItemOfTypes then returns an empty list.
        if (!canUse() || !policy().canCreateInstance(pObject) || createWorkItemOfTypes().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean comment() {
        // Decided by the policy alone for a probe comment; canUse is not consulted here.
        return policy().canCreateInstance(getTestComment());
    }

    @Override
    public boolean createWorkItemOfType(@NotNull String typeId) {
        if (!canUse()) {
            return false;
        }
        if (!policy().canCreateInstance(getTestWorkItem(typeId))) {
            return false;
        }
        return true;
    }

    @Override
    @NotNull
    public Collection<ITypeOpt> createWorkItemOfTypes() {
        // Copied into a new list so the iterator's remove leaves the module's own collection
        // untouched; the order of allowed types is kept, and each type costs one probe work item.
        List<ITypeOpt> res = new ArrayList<ITypeOpt>(getModule().getAllowedWITypes());
        for (Iterator<ITypeOpt> i = res.iterator(); i.hasNext();) {
            if (!createWorkItemOfType(i.next().getId())) {
                i.remove();
            }
        }
        return res;
    }

    @Override
    public boolean manageDocument() {
        // All three must hold; short-circuiting means the license is asked only after
        // modifiability and ManageDocumentPermission pass.
        if (!isBasicallyModifiable() || !policy().getSecurityService().hasPermission(new ManageDocumentPermission(getModule()), getModule().getContextId()) || !LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Modules)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean modifyContent() {
        // Unlike manageDocument and modifyFields, no license feature is required here.
        if (!isBasicallyModifiable() || !policy().getSecurityService().hasPermission(new ModifyDocumentContentPermission(getModule()), getModule().getContextId())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean changeType() {
        return manageDocument();
    }

    @Override
    public boolean modifyFields() {
        if (!isBasicallyModifiable() || !policy().getSecurityService().hasPermission(new ModifyDocumentFieldsPermission(getModule()), getModule().getContextId()) || !LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Modules)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean sign() {
        // Signing is licensed by the DocumentReading feature, not Modules.
        if (!isBasicallyModifiable() || !policy().getSecurityService().hasPermission(new SignDocumentPermission(getModule()), getModule().getContextId()) || !LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.DocumentReading)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean manageSignatures() {
        if (!isBasicallyModifiable() || !policy().getSecurityService().hasPermission(new ManageSignaturesDocumentPermission(getModule()), getModule().getContextId()) || !LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Modules)) {
            return false;
        }
        return true;
    }

}
