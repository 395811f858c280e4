/*
 * Wraps an InternalReadOnlyTransaction as a DbReadOnlyTransaction that serves only work items. The
 * single ProxyDbWorkItems is created with this wrapper and returned by workItems(). context(),
 * objects(), byEnum(), byString() and every other model accessor throw
 * UnsupportedOperationException instead of reaching the delegate. The wrapped transaction stays
 * reachable through getDelegate(). Construction takes no other state, so the wrapper is only as
 * usable as the delegate it holds.
 */
package com.cydevia.alm.server.api.transaction;

import com.cydevia.alm.server.api.model.wi.ProxyDbWorkItems;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjects;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.baseline.Baselines;
import com.cydevia.alm.shared.api.model.build.Builds;
import com.cydevia.alm.shared.api.model.category.Categories;
import com.cydevia.alm.shared.api.model.document.Documents;
import com.cydevia.alm.shared.api.model.eo.Enumerations;
import com.cydevia.alm.shared.api.model.plan.Plans;
import com.cydevia.alm.shared.api.model.project.Projects;
import com.cydevia.alm.shared.api.model.revision.Revisions;
import com.cydevia.alm.shared.api.model.rp.RichPages;
import com.cydevia.alm.shared.api.model.space.Spaces;
import com.cydevia.alm.shared.api.model.tp.TimePoints;
import com.cydevia.alm.shared.api.model.tr.TestRuns;
import com.cydevia.alm.shared.api.model.user.Users;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItems;
import com.cydevia.alm.shared.api.model.wiki.WikiPages;
import com.cydevia.alm.shared.api.transaction.internal.DbReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.CydeviaUtils;

import org.jetbrains.annotations.NotNull;

public final class DbReadOnlyTransactionImpl implements DbReadOnlyTransaction {

    /**
     * The wrapped transaction, fixed at construction; the only accessor that exposes it is
     * getDelegate().
     */
    @NotNull
    private final InternalReadOnlyTransaction delegate;
    /**
     * Built once per wrapper and bound to this instance, so repeated workItems() calls return the
     * same proxy rather than a new one.
     */
    @NotNull
    private final ProxyDbWorkItems workItems = new ProxyDbWorkItems(this);

    public DbReadOnlyTransactionImpl(@NotNull InternalReadOnlyTransaction delegate) {
        this.delegate = delegate;
    }

    /**
     * Always true: the wrapper offers no write operations, whatever the delegate is.
     */
    @Override
    public final boolean isReadOnly() {
        return true;
    }

    /**
     * Gives callers holding only this wrapper access to the full InternalReadOnlyTransaction it
     * was built from.
     */
    @NotNull
    public final InternalReadOnlyTransaction getDelegate() {
        return delegate;
    }

    /**
     * Throws rather than returning a context; callers must not expect the SharedContext from this
     * wrapper.
     */
    @Override
    @NotNull
    public final SharedContext context() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final ModelObjects objects() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Spaces spaces() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Documents documents() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final RichPages richPages() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final WikiPages wikiPages() {
        throw new UnsupportedOperationException();
    }

    /**
     * The one supported model accessor; unlike the others it neither throws nor checks any
     * finished state here.
     */
    @Override
    @NotNull
    public final DbWorkItems workItems() {
        return workItems;
    }

    @Override
    @NotNull
    public final Plans plans() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final TestRuns testRuns() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Projects projects() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Users users() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final TimePoints timePoints() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Categories categories() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Revisions revisions() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Baselines baselines() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Builds builds() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final Enumerations enumerations() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public final CydeviaUtils utils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported like the other lookups, so prototype-driven selection cannot reach work items
     * through this wrapper.
     */
    @Override
    @NotNull
    public final ModelObjectsBase<? extends ModelObject, ? extends ModelObjectReference> byEnum(
            @NotNull PrototypeEnum value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws without parsing the prototype name, so even a valid name fails here.
     */
    @Override
    @NotNull
    public final ModelObjectsBase<? extends ModelObject, ? extends ModelObjectReference> byString(
            @NotNull String prototype) {
        throw new UnsupportedOperationException();
    }

}
