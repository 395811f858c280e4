/*
 * Holds an and/or element and its factory, so child conditions are built from the XML only when
 * they are asked for.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.core.util.xml.DOMHelper;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

abstract class CompositeCondition implements ActionCondition {

	@NotNull
	private final Element element;
	@NotNull
	private final ActionConditionFactory factory;

	public CompositeCondition(@NotNull final Element element, @NotNull final ActionConditionFactory factory) {
		this.element = element;
		this.factory = factory;
	}

	@NotNull
	public final ImmutableStrictList<ActionCondition> childConditions() {
		final StrictList<ActionCondition> result = new StrictListImpl<>();
		for (final Element childElement : DOMHelper.getContainedElements(this.element)) {
			final ActionCondition actionCondition = this.factory.createFor(childElement);
			if (actionCondition != null) {
				result.add(actionCondition);
			}
		}
		return result.toImmutable();
	}

}
