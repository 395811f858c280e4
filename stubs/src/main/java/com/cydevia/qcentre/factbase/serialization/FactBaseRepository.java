// Stand-in for the host's holder of the fact base store the application set up.
package com.cydevia.qcentre.factbase.serialization;

public final class FactBaseRepository {

    private static volatile IFactBaseRepository repository;

    private FactBaseRepository() {
    }

    public static void init(IFactBaseRepository factBaseRepository) {
        repository = factBaseRepository;
    }

    /** The store given to init; fails when none was set up. */
    public static IFactBaseRepository getFactBaseRepository() {
        if (repository == null) {
            throw new IllegalStateException("Fact base repository not initialized");
        }
        return repository;
    }

    /** Drops fact bases cached by the set-up store, if it caches. */
    public static void clearCache() {
        IFactBaseRepository current = repository;
        if (current instanceof CachedFactBaseRepository) {
            ((CachedFactBaseRepository) current).clearCache();
        }
    }
}
