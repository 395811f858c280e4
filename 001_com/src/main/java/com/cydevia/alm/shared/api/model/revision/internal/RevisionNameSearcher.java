package com.cydevia.alm.shared.api.model.revision.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the revision of the default repository for a date. With a baseline revision, no revision
 * after the baseline is returned: a newer one is replaced by the baseline.
 */
public class RevisionNameSearcher {

    @Nullable
    private final String baselineRevision;

    public RevisionNameSearcher(@Nullable String baselineRevision) {
        this.baselineRevision = baselineRevision;
    }

    /**
     * The last revision made at or before the date.
     */
    @NotNull
    public String getRevisionNameBeforeOrOnDate(@NotNull Date date) {
        IRepositoryReadOnlyConnection connection = getConnection();
        return clampToBaseline(connection, connection.getRepositoryState(date));
    }

    /**
     * The first revision made at or after the date; the last revision where none was made since.
     */
    @NotNull
    public String getRevisionNameAfterOrOnDate(@NotNull Date date) {
        IRepositoryReadOnlyConnection connection = getConnection();
        // Revision current at the date; it may have been made before the date.
        String before = connection.getRepositoryState(date);
        Date beforeDate = connection.getRepositoryStateDate(before);
        String result = before;
        // Also steps forward when the date of that revision is unknown.
        if (beforeDate == null || beforeDate.before(date)) {
            // Revision names must be decimal numbers here; Long.parseLong throws
            // NumberFormatException otherwise.
            String last = connection.getCurrentRepositoryState();
            // the revision after the one made before the date is the first one made after it
            String next = String.valueOf(Long.parseLong(before) + 1);
            // The next revision is kept only if it exists. For example, with before 41 and last 45
            // the result is 42; with last 41 it stays 41.
            if (connection.getRepositoryInfo().compareRevisions(next, last) <= 0) {
                result = next;
            }
        }
        return clampToBaseline(connection, result);
    }

    @NotNull
    private String clampToBaseline(@NotNull IRepositoryReadOnlyConnection connection, @NotNull String revision) {
        // Without a baseline, the revision is returned as found.
        if (baselineRevision == null) {
            return revision;
        }
        IRepositoryInfo info = connection.getRepositoryInfo();
        // A revision newer than the baseline falls back to it. With baseline 40, revision 42 gives
        // 40, while 38 stays 38.
        return info.compareRevisions(baselineRevision, revision) < 0 ? baselineRevision : revision;
    }

    @NotNull
    private IRepositoryReadOnlyConnection getConnection() {
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        // Always reads the repository named "default".
        return repositoryService.getReadOnlyConnection("default");
    }
}
