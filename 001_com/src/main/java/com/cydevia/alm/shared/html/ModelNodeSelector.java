/*
 * A predicate that tells tree searches whether a given node matches.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

public interface ModelNodeSelector<N extends ModelNode> {

	public boolean matches(@NotNull N node);
}
