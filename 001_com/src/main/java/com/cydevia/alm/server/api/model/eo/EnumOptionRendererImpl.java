/*
 * Writes one enum option as an HTML decorated label, using the option's color, description, icon
 * and labels along with the inherited opposite, color, icon and text flags. Each optional wrapper
 * replaces the local builder, so later content nests inside it: first a nowrap div for PDF output,
 * then a colored span, then the label itself.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EnumOptionRendererImpl extends EmptyEnumOptionRenderer implements EnumOptionRenderer {
	@NotNull
	private final EnumOption option;

	public EnumOptionRendererImpl(@NotNull UiContext context, @NotNull EnumOption option) {
		super(context);
		this.option = option;
	}
	
	@Override
	public void htmlTo(@NotNull HtmlContentBuilder builder) {
		// For PDF output that shows both icon and text, an inline-block nowrap div keeps the icon
		// and its text on one line.
		if (withIcon && withText && isPdf(builder.target())) {
			HtmlTagBuilder div = builder.tag().div();
			div.attributes().style("display:inline-block;white-space:nowrap;");
			// Reassigning builder makes every later element append inside the div rather than
			// beside it.
			builder = div.append();
		}
		
		if (withColor) {
			HtmlTagBuilder span = builder.tag().span();
			String color = option.fields().color().getIfCan();
			// A blank or missing color leaves the span unstyled, but the span is still emitted, so
			// the nesting does not depend on the color.
			if (!StringUtils.isEmptyTrimmed(color)) {
				span.attributes().style("color: " + color + ";");
			}
			builder = span.append();
		}

		HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
		
		String tooltip = option.fields().description().get();
		String label = opposite ?  option.oppositeLabel() : option.label();
		// The description is preferred as tooltip; when it is blank, the same label chosen above,
		// opposite or normal, is used instead.
		labelBuilder.tooltip(StringUtils.isEmptyTrimmed(tooltip) ? label : tooltip);
		
		if (withIcon) {
			labelBuilder.icon(option.fields().iconURL().link()).iconClassName("cydevia-no-style-cleanup");
		}
		
		if (withText) {
			labelBuilder.append().text(label);
		}
	}
}
