/*
 * Builds an editor rendering context for headings. Its field renderer writes nothing for the title
 * field and the marker text [#] for any other field, and it reports no work item as unresolvable.
 * A heading rendered with it shows [#] in place of each non-title field's value.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.SimpleFieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;

public class MarkedHeadingRenderingContext {
	
	public static RichTextRenderingContext create(final @NotNull UiContext uiContext) {
		RichTextRenderingContext context = new RichTextRenderingContext(uiContext, RichTextRenderTarget.EDITOR);
		context.dle().setFieldRenderer(getWorkItemFieldRenderer());
		return context;
	}
	
	@NotNull
	private static FieldRichTextRenderer getWorkItemFieldRenderer() {
		return new SimpleFieldRichTextRenderer() {
			
			@Override
			public boolean renderField(final @NotNull HtmlContentBuilder output, final @NotNull WorkItemFieldReference field) {
				String fid = field.getFieldId();
				// true is returned for every field, including title, for which nothing is written.
				if ("title".equals(fid)) {
					// title is not marked
				}
				else {
					output.text("[#]");
				}
				return true;
			}
			
			@Override
			public boolean isUnresolvable(final @NotNull WorkItemReference workItemReference) {
				return false;
			}
			
		};
	}
	
	/**
	 * The private constructor leaves create as the only entry point.
	 */
	private MarkedHeadingRenderingContext() {
	}
	
}
