/*
 * Evaluates as a conjunction of child conditions, or as its negation when built for a not element.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class AndCondition extends CompositeCondition {

	private final boolean negative;

	public AndCondition(@NotNull final Element element, @NotNull final ActionConditionFactory factory,
			final boolean negative) {
		super(element, factory);
		this.negative = negative;
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		// with negative set this acts as "not": the conjunction of the children is inverted
		for (final ActionCondition condition : childConditions()) {
			// Stops at the first false child; with no children an and gives true and a not gives
			// false.
			if (!condition.evaluate(context)) {
				return negative;
			}
		}
		return !negative;
	}

}
