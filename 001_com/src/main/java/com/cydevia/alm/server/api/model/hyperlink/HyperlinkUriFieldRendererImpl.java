/*
 * Writes a hyperlink URI field into HTML: nothing for a blank value, an anchor when links are
 * enabled, otherwise the raw text.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriField;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class HyperlinkUriFieldRendererImpl extends EmptyRenderer<HyperlinkUriFieldRenderer> implements HyperlinkUriFieldRenderer {
	
	@NotNull
	private HyperlinkUriField field;
	
	public HyperlinkUriFieldRendererImpl(@NotNull UiContext context, @NotNull HyperlinkUriField field) {
		super(context);
		this.field = field;
	}

	@Override
	public void htmlTo(@NotNull HtmlContentBuilder values) {
		String value = field.getIfCan();
		if (!StringUtils.isEmptyTrimmed(value)) {

			if (this.withLinks) {
				HtmlTagBuilder a = values.tag().a();
				// The href comes from the field's getLinkToOpen for the current browser, so it can
				// differ from the shown text, while the title and the visible text keep the raw
				// value.
				a.attributes().href(field.getLinkToOpen(this.context.browserType()));
				// inNewWindow true targets a new window ("_blank"); otherwise the link replaces
				// the top frame ("_top").
				a.attributes().title(value).target(this.inNewWindow == true ? "_blank" : "_top");
				a.append().text(value);
			} else {
				values.text(value);
			}
		}
	}
	
}
