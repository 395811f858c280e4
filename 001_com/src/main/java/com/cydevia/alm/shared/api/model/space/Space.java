package com.cydevia.alm.shared.api.model.space;

import com.cydevia.alm.shared.api.model.ModelEntityBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A space within a project or the repository, addressed by a SpaceReference.
 */
public interface Space extends ModelEntityBase<Space, SpaceReference> {

    /**
     * Checks whether the space holds a page or document matching the given name or title.
     */
    boolean pageOrDocumentExists(@NotNull String nameOrTitle);

    /**
     * May be null.
     * Although not so often, it is possible that title is null.
     */
    @Nullable
    String title();

    /**
     * Unlike title, the label is never null, so it can always be shown.
     */
    @NotNull
    String label();

}
