/*
 * Renderer for categories that adds nothing to Renderer's self-typed contract.
 */
package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.Renderer;

public interface CategoryRenderer extends Renderer<CategoryRenderer> {

    // Marker

}
