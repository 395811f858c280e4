/*
 * Renderer for projects that adds nothing to the generic Renderer.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.Renderer;

public interface ProjectRenderer extends Renderer<ProjectRenderer> {

}
