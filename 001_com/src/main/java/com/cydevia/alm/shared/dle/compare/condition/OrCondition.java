/*
 * Evaluates as a disjunction of child conditions, stopping at the first child that holds.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class OrCondition extends CompositeCondition {

	public OrCondition(@NotNull final Element element, @NotNull final ActionConditionFactory factory) {
		super(element, factory);
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		// Starts true so an or with no usable children holds; once a child is evaluated false the
		// result stays false unless a later child holds.
		boolean result = true;
		for (final ActionCondition condition : childConditions()) {
			if (condition.evaluate(context)) {
				return true;
			}
			result = false;
		}
		return result;
	}

}
