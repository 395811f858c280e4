/*
 * Renders a wiki page as an HTML decorated label. A page the user cannot read gets the
 * not-accessible placeholder. Any other page gets an optional link, optional icons and a text made
 * of the space label and the page name. Options are set through chained setters (parameters, hash,
 * withSpace) plus the inherited withLinks, withIcon and inNewWindow flags. All of them must be set
 * before htmlTo, which reads them while building. The revision requested by the page's reference
 * is passed to the base renderer.
 */
package com.cydevia.alm.server.api.model.wiki;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageRenderer;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.WikiPageLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiPageRendererImpl extends
		ModelObjectRenderer<WikiPageRenderer> implements WikiPageRenderer {
	
	private final @NotNull WikiPage wikiPage;
	private ReadOnlyStrictMap<String, String> parameters;
	/**
	 * A null hash means the link gets no fragment.
	 */
	private @Nullable String hash;
	/**
	 * Defaults to false, so the space label is shown only when a caller asks for it.
	 */
	private boolean withSpace;

	public WikiPageRendererImpl(@NotNull UiContext context,
			@NotNull WikiPage wikiPage) {
		super(context, wikiPage.getReference().requestedRevision());
		this.wikiPage = wikiPage;
	}

	@Override
	public void htmlTo(@NotNull HtmlContentBuilder builder) {
		// For a page the user cannot read, only the placeholder is appended, built from the
		// reference to the current version; no link, icon or title is read.
		if (!((ModelObject) wikiPage).can().read()) {
			appendNotAccessible(builder, wikiPage.getReferenceToCurrent());
			return;
		}

		final HtmlDecoratedLabelBuilder labelBuilder = builder
				.decoratedLabel();

		if (withLinks) {
			final WikiPageLinkBuilder link = wikiPage.getReference()
					.createLink(builder.context());
			// Extra URL parameters are applied only when some were set and the map is not empty.
			if (parameters != null && !parameters.isEmpty()) {
				link.additionalParameters(parameters);
			}
			if (hash != null) {
				link.hash(hash);
			}
			labelBuilder.link(link, inNewWindow);
		}

		if (withIcon) {
			// The revision and baseline icon is appended before the wiki page icon.
			appendRevisionAndBaselineIcon(labelBuilder);
			labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/wiki1.png"));
		}
	
		appendSpaceAndName(labelBuilder);
	}

	private void appendSpaceAndName(@NotNull HtmlDecoratedLabelBuilder labelBuilder) {
		final String title = wikiPage.fields().title().getIfCan();
		// This uses the same title fallback as ProxyWikiPage.label: a blank title shows the page
		// name.
		String name = StringUtils.isEmptyTrimmed(title) ? wikiPage.getReference()
				.name() : title;
		HtmlContentBuilder contentBuilder = labelBuilder.append();
		SpaceReference spaceReference = wikiPage.getReference().spaceReference();
		// A page named "Home" in a non-default space is shown as the space's label. For example,
		// in a space labelled "Design" the text becomes "Design", and with withSpace also on it
		// becomes "Design / Design".
		if ("Home".equals(name) && !spaceReference.isDefault()) {
			name = spaceReference.get(wikiPage.transaction()).label();
		}
		String tooltip = "";
		// The prefix is added only for non-default spaces. The tooltip repeats the same prefix
		// followed by the name.
		if (withSpace && !spaceReference.isDefault()) {
			String spaceLabel = spaceReference.get(wikiPage.transaction()).label();
			contentBuilder.text(spaceLabel + " / ");
			tooltip = spaceLabel + " / ";
		}
		labelBuilder.tooltip(tooltip + name);
		contentBuilder.text(name);
	}

	@Override
	public @NotNull WikiPageRenderer additionalUrlParameters(
			@NotNull ReadOnlyStrictMap<String, String> parameters) {
		// Replaces any earlier parameters with the result of toImmutable.
		this.parameters = parameters.toImmutable();
		return this;
	}

	@Override
	public @NotNull WikiPageRenderer withSpace(boolean value) {
		withSpace = value;
		return this;
	}

	@Override
	public @NotNull WikiPageRenderer withSpace() {
		withSpace = true;
		return this;
	}

	@Override
	public @NotNull WikiPageRenderer hash(@Nullable String hash) {
		this.hash = hash;
		return this;
	}

}
