package com.cydevia.alm.server.api.model.wi;

import com.google.inject.Inject;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.index.IDb;

import org.jetbrains.annotations.NotNull;

/**
 * Produces {@link DbWorkItemProvider}s.
 */
public class DbWorkItemProviderFactory {

    private IDb db;

    /**
     * Factory to produce a new {@link DbWorkItemProvider} instance with given Document.
     * 
     * @param document of work item to load
     * @param dataService used to construct lazy loaded objects
     * @param transaction can be used to compute context free revision
     * @return read-only data provider instance
     */
    @NotNull
    public DbWorkItemProvider create(@NotNull Document document, @NotNull IDataService dataService, @NotNull InternalReadOnlyTransaction transaction) {

        // Members are injected on every call, so db reflects the current global injector binding
        // each time.
        GuicePlatform.getGlobalInjector().injectMembers(this);

        // db is null if injection did not bind an IDb, and the provider would then fail on first
        // query.
        return new DbWorkItemProvider(this.db, dataService, document, transaction);
    }

    /**
     * Called by the injector from create; calling it directly is overwritten on the next create.
     */
    @Inject
    public void setDB(IDb db) {
        this.db = db;
    }

}
