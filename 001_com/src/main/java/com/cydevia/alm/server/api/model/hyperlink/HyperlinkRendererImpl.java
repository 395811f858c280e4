/*
 * Renders one hyperlink as HTML: its role first, then a " - " separator, then its URI only when
 * the URI is not blank. Both part renderers take this renderer's configuration before writing, so
 * the same settings apply to the whole output.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.server.api.model.eo.EmptyEnumOptionRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.hyperlink.Hyperlink;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkUriFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class HyperlinkRendererImpl extends EmptyRenderer<HyperlinkRendererImpl> {
	@NotNull
	private final Hyperlink hyperlink;
	
	public HyperlinkRendererImpl(@NotNull UiContext context, @NotNull Hyperlink hyperlink) {
		super(context);
		this.hyperlink = hyperlink;
	}
	
	@Override
	public void htmlTo(@NotNull HtmlContentBuilder values) {
		EmptyEnumOptionRenderer roleRender = (EmptyEnumOptionRenderer)hyperlink.fields().role().render();
		// Configuration must be copied before htmlTo, or the role would render with its own
		// settings instead of this renderer's.
		roleRender.copyConfigurationFrom(this);
		roleRender.htmlTo(values);
		values.text(" - ");

		// The separator is already written, so a blank URI such as "   " leaves output ending in "
		// - ".
		if(!StringUtils.isEmptyTrimmed(hyperlink.fields().uri().getIfCan())) {
			HyperlinkUriFieldRenderer render = hyperlink.fields().uri().render();
			((EmptyRenderer) render).copyConfigurationFrom(this);
			render.htmlTo(values);		
		}
	}
}
