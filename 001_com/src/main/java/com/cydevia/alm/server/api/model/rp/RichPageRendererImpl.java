/*
 * Renders a rich page as an HTML decorated label. A page the user cannot read gets only a
 * not-accessible marker; any other page gets an optional link, optional icons and its name, which
 * can be prefixed by its space label. The fluent setters only store options in fields that htmlTo
 * reads, so call them before rendering; withLinks, withIcon and inNewWindow are inherited from
 * ModelObjectRenderer.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageRenderer;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.RichPageLinkBuilder;

import org.jetbrains.annotations.NotNull;

public class RichPageRendererImpl extends ModelObjectRenderer<RichPageRenderer> implements RichPageRenderer {

	@NotNull
	private final RichPage richPage;
	/**
	 * Extra URL parameters for the page link; null until additionalUrlParameters is called, and
	 * skipped when null or empty.
	 */
	private StrictMap<String, String> parameters;

	private boolean withSpace;

	public RichPageRendererImpl(@NotNull UiContext context, @NotNull RichPage richPage) {
		// Passes the revision requested in the page's reference up to the inherited renderer
		// state.
		super(context, richPage.getReference().requestedRevision());
		this.richPage = richPage;
	}

	@Override
	public void htmlTo(@NotNull HtmlContentBuilder builder) {
		if (!richPage.can().read()) {
			// An unreadable page renders only a marker that points at the current page reference,
			// with no link, icon or name.
			appendNotAccessible(builder, richPage.getReferenceToCurrent());
			return;
		}

		HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();

		if (withLinks) {
			RichPageLinkBuilder link = richPage.getReference().createLink(builder.context());
			if (parameters != null && !parameters.isEmpty()) {
				link.additionalParameters(parameters);
			}
			labelBuilder.link(link, inNewWindow);
		}

		if (withIcon) {
			// Revision and baseline icons go in before the rich page icon.
			appendRevisionAndBaselineIcon(labelBuilder);
			labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/richpage.png"));
		}

		appendSpaceAndName(labelBuilder);
	}

	private void appendSpaceAndName(@NotNull HtmlDecoratedLabelBuilder labelBuilder) {
		String name = richPage.label();
		HtmlContentBuilder contentBuilder = labelBuilder.append();
		SpaceReference spaceReference = richPage.getReference().spaceReference();

		//For home page we take path of the space
		if ("Home".equals(name) && !spaceReference.isDefault()) {
			name = spaceReference.toPath();
		}

		String tooltip = "";
		//Adding space name as prefix if needed
		if (withSpace && !spaceReference.isDefault()) {
			String spacePrefix = richPage.space().label() + " / ";
			contentBuilder.text(spacePrefix);
			tooltip = spacePrefix;
		}
		// Example: space label Docs and page Intro give the visible text Docs / Intro and the same
		// tooltip; with no prefix the tooltip is the name alone.
		labelBuilder.tooltip(tooltip + name);

		//Appending the page name
		contentBuilder.text(name);
	}

	@Override
	@NotNull
	public RichPageRenderer additionalUrlParameters(@NotNull StrictMap<String, String> parameters) {
		this.parameters = parameters;
		return this;
	}

	@Override
	@NotNull
	public RichPageRenderer withSpace(boolean value) {
		withSpace = value;
		return this;
	}

	@Override
	@NotNull
	public RichPageRenderer withSpace() {
		withSpace = true;
		return this;
	}

}
