package com.cydevia.alm.shared.api.model.revision.internal;

import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.Revisions;
import com.cydevia.reina.web.js.util.JSDate;

import org.jetbrains.annotations.NotNull;

/**
 * Revisions with extra lookups by date and for the latest revision.
 */
public interface InternalRevisions extends Revisions {

    /**
     * Last revision made at or before the given date.
     */
    @NotNull
    Revision getRevision(@NotNull JSDate date);

    @NotNull
    Revision getLatestRevision();
}
