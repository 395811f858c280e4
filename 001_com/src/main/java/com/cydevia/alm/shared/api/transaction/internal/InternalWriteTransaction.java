package com.cydevia.alm.shared.api.transaction.internal;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.UserConfigurationUpdater;
import com.cydevia.alm.shared.api.model.baseline.internal.InternalBaselines;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocuments;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlans;
import com.cydevia.alm.shared.api.model.revision.internal.InternalRevisions;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPages;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpaces;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItems;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.internal.InternalCydeviaUtils;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Write transaction that also keeps every internal read-only entry point, so code holding it never
 * needs a second transaction for reads.
 */
public interface InternalWriteTransaction extends WriteTransaction, InternalReadOnlyTransaction {

    /**
     * Returns an updater for the configuration of the scope; null is accepted for the scope,
     * matching getConfiguration.
     */
    @NotNull
    ContextConfigurationUpdater updateConfiguration(@Nullable Scope scope);

    /**
     * Get user configuration updater for the given user.
     */
    @NotNull
    UserConfigurationUpdater updateUserConfiguration(@Nullable String userId);

    /**
     * Space access (entry point).
     * @return space api
     */
    @Override
    @NotNull
    InternalSpaces spaces();

    /**
     * Document access (entry point).
     * @return document api
     */
    @Override
    @NotNull
    InternalDocuments documents();

    /**
     * Work items access (entry point).
     * @return work items api
     */
    @Override
    @NotNull
    InternalWorkItems workItems();
    
    /**
     * Rich page access (entry point).
     * @return rich page api
     */
    @Override
    @NotNull
    InternalRichPages richPages();

    /**
     * Plans access (entry point).
     * @return plans api
     */
    @Override
    @NotNull
    InternalPlans plans();

    /**
     * Revisions access (entry point).
     * @return revisions api
     */
    @Override
    @NotNull
    InternalRevisions revisions();

    /**
     * Baselines access (entry point).
     * @return baselines api
     */
    @Override
    @NotNull
    InternalBaselines baselines();

    /**
     * Cydevia utils (entry point).
     * @return cydevia utils api
     */
    @Override
    @NotNull
    InternalCydeviaUtils utils();

    /**
     * Adds custom field definitions in the given scope; the configuration id may be null and the
     * fields collection must not be.
     */
    void addCustomFields(@NotNull IScope scope, @Nullable String configurationId, @NotNull Collection<CustomFieldInfo> fields);

    /**
     * Adds an enumeration under the given id in the scope; the configuration id may be null.
     */
    void addEnumeration(@NotNull IScope scope, @Nullable String configurationId, @NotNull String enumerationId, @NotNull Collection<EnumerationInfo> descriptor);
    
}
