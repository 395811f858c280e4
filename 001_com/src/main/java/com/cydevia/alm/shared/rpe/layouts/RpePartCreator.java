/*
 * Creates new parts in a rich page layout's HTML and returns the part the layout maps to each one.
 * Both methods build an element under the parent element and insert it through the inherited
 * insert, then ask the layout for the matching part, so the element must be inserted before the
 * lookup.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.actions.StyleComboItem;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.PartCreator;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePartCreator extends PartCreator {

	/**
	 * Kept as RpeLayout as well as handed to the superclass, so lookups can return rich page
	 * parts.
	 */
	@NotNull
	private final RpeLayout parts;

	protected RpePartCreator(@NotNull RpeLayout parts, @NotNull HtmlElement parentElement, @Nullable HtmlElement referenceElement) {
		super(parts, parentElement, referenceElement);
		this.parts = parts;
	}

	@NotNull
	public RpeWidgetPart widgetPart(@NotNull UiContext context) {
		// A throwaway div lets the factory create a widget part whose rendered editor markup fills
		// the element that is really inserted.
		HtmlElement tempElement = parentElement.createNewElement().div();
		tempElement.setAttribute("class", "cydevia-rp-widget-part");
		RpeWidgetPart tempPart = (RpeWidgetPart) getFactory().createFor(tempElement);
		HtmlBuilder builder = context.createHtmlBuilderFor().dleEditor();
		tempPart.render(builder, new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR), -1);
		// The inserted element takes the temporary div's id and the markup rendered for the editor
		// target.
		HtmlElement element = createElement(tempElement.getId(), builder.toString());
		insert(element);
		return ObjectUtils.notNull((RpeWidgetPart) parts.getPartFor(element));
	}

	@NotNull
	public RpeHeadingPart heading(@Nullable String originalId, @NotNull StyleComboItem selectedItem) {
		// Checked before the title branch, so a title item with a negative level is rejected too.
		if (selectedItem.getLevel() < 0) {
			throw new IllegalArgumentException("Negative value of heading level is not valid.");
		}
		
		HtmlElement emptyElement;
		// A title item becomes h1 and its level is not checked against the upper bound; any other
		// item maps level 3 to an h3 element.
		if (selectedItem.isTitle()) {
			emptyElement = parentElement.createNewElement().h1();
		} else {
			if (selectedItem.getLevel() > 6) {
				throw new IllegalArgumentException("6 is the maximum heading level that is supported.");
			}
			emptyElement = parentElement.createNewElement().byName("h" + selectedItem.getLevel());
		}
		
		insert(emptyElement);
		// The id is set only after insertion; with no original id the element keeps the id it
		// already has.
		if (originalId != null) {
			emptyElement.setId(originalId);
		}
		RpeHeadingPart rv = ObjectUtils.notNull((RpeHeadingPart) parts.getPartFor(emptyElement));
		rv.getId();
		rv.cleanUp();
		return rv;
	}
}
