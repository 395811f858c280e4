/*
 * The renderer type for planning constraints, passing itself as the Renderer type argument.
 */
package com.cydevia.alm.shared.api.model.pc;

import com.cydevia.alm.shared.api.model.Renderer;

public interface PlanningConstraintRenderer extends Renderer<PlanningConstraintRenderer> {

}
