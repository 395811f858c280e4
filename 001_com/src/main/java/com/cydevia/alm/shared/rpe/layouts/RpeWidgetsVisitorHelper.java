/*
 * Adapts an RpeWidgetsVisitor to a part visitor, so a single layout walk reports each widget. A
 * widget can be a widget part on its own or an inline widget inside a normal part's rich text.
 * Parts of other types are skipped.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;

import org.jetbrains.annotations.NotNull;

public class RpeWidgetsVisitorHelper implements PartVisitor<RpePart> {

	@NotNull
	private final RpeWidgetsVisitor visitor;

	public RpeWidgetsVisitorHelper(@NotNull RpeWidgetsVisitor visitor) {
		this.visitor = visitor;
	}

	@Override
	public boolean visit(@NotNull RpePart part) {
		if (part instanceof RpeWidgetPart) {
			RpeWidgetPart widgetPart = (RpeWidgetPart) part;
			RpeWidgetElementDelegate delegate = widgetPart.getDelegate();
			// A standalone widget part is reported as its own parent part.
			visitor.visit(widgetPart, delegate);
		} else if (part instanceof NormalPart) {
			final NormalPart normalPart = (NormalPart) part;
			normalPart.findRichTextContentNode(new ModelNodeSelector<RichTextNode>() {

				@Override
				public boolean matches(@NotNull RichTextNode node) {
					// Each inline widget node is reported with the normal part that contains it as
					// the parent part.
					if (node instanceof RichTextInlineWidgetElement) {
						RichTextInlineWidgetElement element = (RichTextInlineWidgetElement) node;
						visitor.visit(normalPart, element.getDelegate());
					}
					// Always false, so the node search never stops and reaches every inline widget
					// in the part.
					return false; // continue
				}
			});
		}
		// Returning true keeps the layout walk going over every part.
		return true; // go through all parts
	}
}
