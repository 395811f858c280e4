/*
 * Renders a caption paragraph as a paragraph part that has its own inline style. Selection
 * questions go to a caption-specific helper, and the test for what counts as a caption is
 * delegated to the caption paragraph node type.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;

public class CaptionPart extends ParagraphPart {

	public CaptionPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator, boolean editable) {
		super(element, idGenerator, editable);
	}

	/**
	 * Uses the same test as the caption node, so a caption part and a caption node classify an
	 * element in the same way.
	 */
	public static boolean is(@NotNull HtmlElement element) {
		return RichTextCaptionParagraph.is(element);
	}

	@Override
	protected void appendStyle(@NotNull HtmlTagBuilder builder, @NotNull RichTextRenderTarget target) {
		// Builds the style from the element's own left margin and text alignment, then adds fixed
		// italic 8pt text. The COMPARE target also gets 1em margins above and below.
		StringBuilder sb = new StringBuilder();
		element.getStyle().getMarginLeft().appendTo(sb);
		element.getStyle().getTextAlign().appendTo(sb);
		sb.append("font-style: italic;font-size: 8pt;");
		if (target == RichTextRenderTarget.COMPARE) {
			sb.append("font-style: italic;font-size: 8pt;margin-top: 1em;margin-bottom: 1em;");
		}
		if (sb.length() > 0) {
			builder.attributes().style(sb.toString());
		}
	}

	@NotNull
	@Override
	public CaptionPartSelectionHelper getSelectionHelper() {
		// A new helper bound to this part is created on each call.
		return new CaptionPartSelectionHelper(this);
	}

}
