/*
 * Fluent renderer for revisions; each option has a boolean setter and a no-argument form, and each
 * returns the renderer for chaining.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface RevisionRenderer extends Renderer<RevisionRenderer> {

    @NotNull
    RevisionRenderer withDetails(boolean details);

    @NotNull
    RevisionRenderer withDetails();

    @NotNull
    RevisionRenderer withMessage(boolean message);

    @NotNull
    RevisionRenderer withMessage();

}
