/*
 * Collects top-level ordered lists and, when rendered, writes a fresh ol for each one. The
 * continue-numbering helper sets the new ol's numbering from the rendering context and the
 * original element. The ol gets one empty li for each li child of the original, so item counts
 * match.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;

import org.jetbrains.annotations.NotNull;

public class PlaceholderContinuousNumbering implements PlaceholderDescriptionRenderer {
	
	@NotNull
	private StrictList<HtmlElement> elements = new StrictListImpl<HtmlElement>();

	@Override
	public void render(@NotNull HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
		if (hasData()) {
			for (HtmlElement element : elements) {
				final HtmlTagBuilder ol = builder.tag().ol();
				
				// Numbering is assigned before any items are appended, from the original element
				// and the context.
				ListContinueNumberingHelper.assignNumbering(ol, context, element);
				
				// Only direct li children are counted. For example, an ol with three li children
				// and one other child yields three empty li.
				for (int i=0; i<element.getChildCount(); ++i) {
					final HtmlNode child = element.getChild(i);
					if (child.is().li()) {
						HtmlTagBuilder li = ol.append().tag().li();
						li.finished();
					}
				}
				ol.finished();
			}
		}
	}
	
	@Override
	public boolean hasData() {
		return !elements.isEmpty();
	}
	
	@Override
	public void matches(@NotNull HtmlNode node) {
		if (node.is().ol()) {
			// The cast assumes that any node reporting itself as ol is an HtmlElement.
			final HtmlElement element = (HtmlElement) node;
			// Lists nested inside other lists are not collected; only those the helper treats as
			// top level are kept.
			if (ListContinueNumberingHelper.isTopLevelList(element)) {
				elements.add(element);
			}
		}
	}

	public void add(@NotNull HtmlElement element) {
		elements.add(element);
	}
	
	@NotNull
	public StrictList<HtmlElement> getElements() {
		return elements;
	}

}
