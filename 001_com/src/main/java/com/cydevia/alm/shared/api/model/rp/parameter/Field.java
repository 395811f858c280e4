/*
 * Describes one field by its id, its label and an HTML description, and renders it against a given
 * Fields object into a Renderer.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Fields;

import org.jetbrains.annotations.NotNull;

public interface Field {

    @NotNull
    String id();

    @NotNull
    String label();

    /**
     * @return html
     */
    @NotNull
    String description();

    /**
     * @return rendered field
     */
    @NotNull
    Renderer render(@NotNull Fields fields);
}
