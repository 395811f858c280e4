/*
 * Contract for a yes-or-no test evaluated against a merge actions context.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;

import org.jetbrains.annotations.NotNull;

public interface ActionCondition {

	boolean evaluate(@NotNull MergeActionsContext context);

}
