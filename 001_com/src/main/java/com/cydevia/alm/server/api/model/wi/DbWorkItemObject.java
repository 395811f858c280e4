package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.WorkItem;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only work item backed by an {@link IDbDataObject} loaded from the database.
 * <p>
 * The {@code dao} must contain only fields specified to the provider.
 * </p>
 */
public class DbWorkItemObject extends WorkItem {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DbWorkItemObject.class);

    private final Set<String> fields;

    /**
     * Constructor.
     * 
     * @param dao
     * @param trackerService
     * @param repositoryConfigService
     */
    public DbWorkItemObject(@NotNull IDbDataObject dao, @NotNull ITrackerService trackerService, 
            @NotNull IRepositoryConfigService repositoryConfigService) {

        super(dao.getId(), dao, trackerService, repositoryConfigService);
        // The key set is captured at construction, so only keys present in the data object at that
        // moment count as loaded.
        this.fields = dao.getKeySet();
        
    }

    public boolean hasValue(@Nullable String key) {
        return fields.contains(key);
    }

    @Override
    @Nullable
    public Object getValue(@Nullable String key) {
        // Check for loaded field and log warning if the value has not been loaded previously.
        if (!hasValue(key)) {
            // Missing fields only log a warning and still fall through to the superclass lookup,
            // which may return null or a default.
            log.warn(String.format("Field '%s' is not loaded from database.", key));
        }
        return super.getValue(key);
    }

    /**
     * Every write is rejected, keeping the object read-only.
     */
    public void setValue(@Nullable String key, @Nullable Object value) {

        // Field must not be changed.
        
        throw new UnsupportedOperationException();
    }

}
