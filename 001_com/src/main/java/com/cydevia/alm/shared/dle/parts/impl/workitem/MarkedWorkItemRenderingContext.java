/*
 * Builds an editor rendering context tied to one work item, its document and a layout index. Its
 * field renderer replaces each field with the field id in brackets. The description, title and
 * internal test steps fields produce no output. No work item is reported as unresolvable, so
 * rendering never takes the unresolvable path.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.SimpleFieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarkedWorkItemRenderingContext {
	
	public static RichTextRenderingContext create(
			final @NotNull UiContext uiContext,
			final @NotNull WorkItemReference workItemReference, final @Nullable DocumentReference documentReference, final int layoutIndex) {
		RichTextRenderingContext context = new RichTextRenderingContext(uiContext, RichTextRenderTarget.EDITOR);
		// documentReference may be null and is passed to setMainObjectReference as it is.
		context.setMainObjectReference(documentReference);
		context.dle().setCurrentWorkItemReference(workItemReference);
		context.dle().setCurrentWorkItemLayoutIndex(layoutIndex);
		context.dle().setFieldRenderer(getWorkItemFieldRenderer());
		return context;
	}
	
	@NotNull
	private static FieldRichTextRenderer getWorkItemFieldRenderer() {
		return new SimpleFieldRichTextRenderer() {
			
			@Override
			public boolean renderField(final @NotNull HtmlContentBuilder output, final @NotNull WorkItemFieldReference field) {
				String fid = field.getFieldId();
				if ("description".equals(fid) || "title".equals(fid) || "_internal_testSteps".equals(fid)) {
					// these fields are not marked
				}
				else {
					// Example: a field with id 'severity' is written as the text [severity]. true
					// is returned for every field, marked or not.
					output.text("[" + fid + "]");
				}
				return true;
			}
			
			@Override
			public boolean isUnresolvable(final @NotNull WorkItemReference workItemReference) {
				return false;
			}
			
		};
	}
	
	private MarkedWorkItemRenderingContext() {
	}
	
}
