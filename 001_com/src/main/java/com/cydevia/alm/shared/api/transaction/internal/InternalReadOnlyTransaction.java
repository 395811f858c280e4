package com.cydevia.alm.shared.api.transaction.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.server.resourcetraceability.RtService;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfiguration;
import com.cydevia.alm.shared.api.config.internal.UserConfiguration;
import com.cydevia.alm.shared.api.model.activity.internal.InternalEvents;
import com.cydevia.alm.shared.api.model.baseline.internal.InternalBaselines;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocuments;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnector;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlans;
import com.cydevia.alm.shared.api.model.project.internal.InternalProjects;
import com.cydevia.alm.shared.api.model.revision.internal.InternalRevisions;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPages;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpaces;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRuns;
import com.cydevia.alm.shared.api.model.variant.internal.VariantManagement;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItems;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.internal.InternalCydeviaUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal view of a read-only transaction that exposes configuration, navigation, events and
 * integration services beyond the public API.
 */
public interface InternalReadOnlyTransaction extends ReadOnlyTransaction {

    /**
     * Narrows the public context to a UiContext, so internal callers get UI context without a
     * cast.
     */
    @Override
    @NotNull
    UiContext context();

    /**
     * Marks the transaction as ended; after this call, checkNotFinished is the guard that callers
     * use before touching the transaction.
     */
    void finished();

    /**
     * Check transaction is active.
     */
    void checkNotFinished();

    /**
     * Get configuration for scope.
     */
    @NotNull
    ContextConfiguration getConfiguration(@Nullable Scope scope);
    
    /**
     * Get user configuration for the given user.
     */
    @NotNull
    UserConfiguration getUserConfiguration(@Nullable String userId);

    /**
     * Projects access (entry point).
     * @return projects api
     */
    @Override
    @NotNull
    InternalProjects projects();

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
     * RichPage access (entry point).
     * @return richpage api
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
     * Repository revisions access (entry point).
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
     * Variant management access (entry point).
     * @return variant management api
     */
    @NotNull
    VariantManagement variantManagement();

    /**
     * Navigation helper (entry point).
     */
    @NotNull
    NavigationHelper navigationHelper();
    
    /**
     * Cydevia utils (entry point).
     * @return cydevia utils api
     */
    @Override
    @NotNull
    InternalCydeviaUtils utils();

    /**
     * Entry point for activity events; unlike most accessors it does not override a public method,
     * so it exists only on the internal view.
     */
    @NotNull
    InternalEvents events();

    /**
     * @return true if transaction is not real, but just "throw everything away" transaction.
     */
    boolean isFake();

    /**
     * Narrows test run access to the internal test runs API.
     */
    @Override
    @NotNull
    InternalTestRuns testRuns();

    /**
     * DOORS connector access (entry point).
     * @return DOORS connector api
     */
    @NotNull
    DoorsConnector doors();
    
    /**
     * Server-only service; the GwtIncompatible mark keeps it out of code translated for the
     * browser.
     */
    @GwtIncompatible
    @NotNull
    IOslcService oslc();
    
    /**
     * Server-only resource traceability service, excluded from GWT translation like oslc.
     */
    @GwtIncompatible
    @NotNull
    RtService resourceTraceability();
}
