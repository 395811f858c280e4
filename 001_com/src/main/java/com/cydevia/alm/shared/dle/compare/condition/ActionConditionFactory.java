/*
 * Turns XML condition elements into ActionCondition objects. The tag name selects either a leaf
 * condition or an and, not or or composite, and composites call back into this factory for their
 * children. Unrecognised tags or ids yield null, which callers drop.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class ActionConditionFactory {

	@Nullable
	public ActionCondition createFor(@NotNull final Element element) {
		final String tagName = element.getTagName();
		switch (tagName) {
		case "condition":
			return createNormal(element);
		case "and":
			return new AndCondition(element, this, false);
		case "not":
			return new AndCondition(element, this, true);
		case "or":
			return new OrCondition(element, this);
		}
		return null;
	}

	@Nullable
	private ActionCondition createNormal(@NotNull final Element element) {
		// A leaf is chosen by its id attribute; a missing or unknown id matches no case and gives
		// null.
		final String id = element.getAttribute("id");
		switch (id) {
		// Each pair of cases passes false for the source side and true for the target side.
		case DocumentQueryCondition.sourceDocumentQueryId:
			return new DocumentQueryCondition(element, false);
		case WorkItemBranchedFromCondition.sourceFromTargetID:
			return new WorkItemBranchedFromCondition(false);
		case DocumentQueryCondition.targetDocumentQueryId:
			return new DocumentQueryCondition(element, true);
		case WorkItemBranchedFromCondition.targetFromSourceID:
			return new WorkItemBranchedFromCondition(true);
		case WorkItemQueryCondition.sourceWorkItemQueryId:
			return new WorkItemQueryCondition(element, false);
		case DocumentBranchedFromCondition.sourceFromTargetID:
			return new DocumentBranchedFromCondition(false);
		case WorkItemQueryCondition.targetWorkItemQueryId:
			return new WorkItemQueryCondition(element, true);
		case DocumentBranchedFromCondition.targetFromSourceID:
			return new DocumentBranchedFromCondition(true);
		}
		return null;
	}

}
