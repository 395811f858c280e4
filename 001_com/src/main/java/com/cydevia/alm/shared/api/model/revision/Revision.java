/*
 * Read-only revision entity with its fields, a revision-specific renderer, an optional view URL
 * and a link to the previous revision.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.ModelEntityBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Revision extends ModelEntityBase<Revision, RevisionReference> {
    @NotNull
    RevisionFields fields();

    /**
     * May be null, so callers have to check it before use.
     */
    @Nullable
    String viewUrl();

    @NotNull
    @Override
    RevisionRenderer render();

    @NotNull
    Revision previousRevision();

}
