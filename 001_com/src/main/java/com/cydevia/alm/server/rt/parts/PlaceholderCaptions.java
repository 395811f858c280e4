/*
 * Collects caption sequence names, either from matched caption nodes or added directly. For each
 * name, in the order collected, render writes an empty span with the caption class and a
 * data-sequence attribute. Each span also registers its sequence with the context's caption id
 * generator.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;

import org.jetbrains.annotations.NotNull;

public class PlaceholderCaptions implements PlaceholderDescriptionRenderer {
	
	@NotNull
	private StrictList<String> captionSequenceNames = new StrictListImpl<String>();

	@Override
	public void render(@NotNull HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
		if (hasData()) {
			for (String sequenceName : captionSequenceNames) {
				final HtmlTagBuilder span = builder.tag().span();
				span.attributes().className("cydevia-rte-caption");
				span.attributes().byName("data-sequence", sequenceName);
				span.finished();
				// Registration happens once per rendered span, so a name collected twice is
				// registered twice.
				context.getCaptionIdGenerator().addTofSeq(sequenceName);
			}
		}
	}
	
	@Override
	public boolean hasData() {
		return !captionSequenceNames.isEmpty();
	}
	
	@Override
	public void matches(@NotNull HtmlNode node) {
		if (RichTextCaption.is(node)) {
			final String captionSequenceName = RichTextCaption.getSequenceFromNode(node);
			// Caption nodes without a sequence name are ignored, so they produce no span.
			if (captionSequenceName != null) {
				captionSequenceNames.add(captionSequenceName);
			}
		}
	}

	public void add(@NotNull String captionSequenceName) {
		captionSequenceNames.add(captionSequenceName);
	}
	
	@NotNull
	public StrictList<String> getCaptionSequenceNames() {
		// Returns the live list, so a caller's changes affect later render and hasData calls.
		return captionSequenceNames;
	}

}
