/*
 * Answers permission checks for one document by asking the wrapped module's own permission object,
 * so each answer is whatever the module reports at call time. The license check is the one
 * exception: it asks the license manager whether the Modules feature is available to the current
 * user and does not look at the module. The transaction is kept only so the list of creatable work
 * item types can be turned into enumeration options.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.workflow.ProxyWorkflowObjectPermissions;
import com.cydevia.alm.shared.api.model.document.DocumentPermissions;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyDocumentPermissions extends ProxyWorkflowObjectPermissions<IModule>  implements DocumentPermissions {

    /**
     * Used only when converting creatable types, to reach the enumerations of the current
     * transaction.
     */
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyDocumentPermissions(@NotNull IModule object, @NotNull InternalReadOnlyTransaction transaction) {
        super(object);
        this.transaction = transaction;
    }

    @Override
    public final boolean rename() {
        return object.can().rename();
    }

    @Override
    public final boolean reuse() {
        return object.can().reuse();
    }

    @Override
    public final boolean comment() {
        return object.can().comment();
    }

    @Override
    public final boolean createWorkItemOfType(@NotNull String typeId) {
        return object.can().createWorkItemOfType(typeId);
    }

    @NotNull
    @Override
    public final IterableWithSize<EnumOption> createWorkItemOfTypes() {
        // The module's project id scopes the work item type enumeration to that project before
        // each type id is resolved.
        return transformTypes(transaction, object.can().createWorkItemOfTypes(), object.getProjectId());
    }

    /**
     * Static so any caller with a transaction and a type collection can reuse the conversion. The
     * enumeration is fetched once before the loop, so every type resolves against the same project
     * scope. The result has one option per input type, in iteration order, and duplicates are not
     * removed.
     */
    @NotNull
    public static IterableWithSize<EnumOption> transformTypes(@NotNull InternalReadOnlyTransaction transaction,
                                                              @NotNull Collection<ITypeOpt> types,
                                                              @Nullable String projectId) {
        Enumeration enumeration = transaction.enumerations().getEnumeration("work-item-type").forProject(projectId);
        StrictList<EnumOption> result = new StrictListImpl<>();
        for (ITypeOpt type : types) {
            result.add(enumeration.byId(type.getId()));
        }

        // Returned in immutable form so callers cannot change the converted list.
        return result.toImmutable();
    }

    @Override
    public final boolean manageDocument() {
        return object.can().manageDocument();
    }

    @Override
    public final boolean modifyContent() {
        return object.can().modifyContent();
    }

    @Override
    public final boolean changeType() {
        return object.can().changeType();
    }

    @Override
    public final boolean modifyFields() {
        return object.can().modifyFields();
    }

    /**
     * Unlike the other checks this one is not final and ignores the wrapped module; it depends
     * only on the current user's license for the Modules feature.
     */
    @Override
    public boolean modifyWithCurrentLicense() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Modules);
    }
}
