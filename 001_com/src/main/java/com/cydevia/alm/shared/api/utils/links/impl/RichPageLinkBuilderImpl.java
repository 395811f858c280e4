/*
 * Builds a link to a rich page in a named or default space, with optional revision, comparison,
 * selection and history options. The options live in a string map. revision, selection and history
 * copy the builder and write one key into the copy, so the receiver is left as it was, while
 * additionalParameters stores its map on the receiver itself. create reads these options, picks
 * the path and query parameters, and appends the caller-supplied parameters last.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.links.RichPageLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageLinkBuilderImpl extends AbstractLinkBuilder implements RichPageLinkBuilder {

	/**
	 * Holds the option values read by create, keyed by query parameter name; a null or blank value
	 * behaves as if the key were absent.
	 */
	@NotNull
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	@Nullable
	private final String spacePath;

	private final String name;

	private final LinkBuilderParent parent;

	private StrictMap<String, String> parameters;

	private RichPageLinkBuilderImpl() {
		this.spacePath = null;
		this.name = null;
		this.parent = null;
	}

	private RichPageLinkBuilderImpl(@NotNull final RichPageLinkBuilderImpl builder) {
		this(builder.spacePath, builder.name, builder.parent);
		// The map and the additional parameters are both carried over to the copy.
		map.putAll(builder.map);
		parameters = builder.parameters;
	}

	public RichPageLinkBuilderImpl(@Nullable final String spacePath, @NotNull final String name, @NotNull final LinkBuilderParent parent) {
		this.spacePath = spacePath;
		this.name = name;
		this.parent = parent;
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("name is null or empty");
		}
		if (parent == null) {
			throw new NullPointerException("parent is null");
		}
	}

	@Nullable
	private String get(@NotNull final String key) {
		return map.get(key);
	}

	private void copy(@NotNull final EasyURLPart anchor, @NotNull final String key) {
		final String query = get(key);
		if (query != null && !query.trim().isEmpty()) {
			anchor.setQueryParam(key, query);
		}
	}

	@Override
	@NotNull
	public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
		final String revision = get("revision");
		final String revision2 = get("revision2");
		final boolean revisionSpecified = revision != null && !revision.trim().isEmpty();
		final boolean revision2Specified = revision2 != null && !revision2.trim().isEmpty();
		// A non-blank revision forces the outside-of-baseline flag, so a root such as
		// PortalLinkBuilderImpl omits its baseline parts.
		final EasyLinkBuilder url = parent.create(kind, revisionSpecified || outsideOfBaseline);
		final EasyURLPart anchor = url.anchor();
		// The name "Home" in the default space becomes the single part home, with no wiki part;
		// the name "Page" in a space "S" that isNonDefaultWikiSpace accepts yields wiki, S and
		// Page.
		final boolean linkToHome = "Home".equals(name) && !DocumentLinkBuilderImpl.isNonDefaultWikiSpace(spacePath);
		if (!linkToHome) {
			anchor.addPathPart("wiki");
		}
		if (DocumentLinkBuilderImpl.isNonDefaultWikiSpace(spacePath)) {
			anchor.addPathPart(spacePath);
		}
		anchor.addPathPart(linkToHome ? "home" : name);
		// A non-blank revision2 forces view=compare and overrides any stored view, such as
		// history.
		if (revision2Specified) {
			anchor.setQueryParam("view", "compare");
		} else {
			copy(anchor, "view");
		}
		if (revisionSpecified) {
			anchor.setQueryParam("revision", revision);
		}
		if (revision2Specified) {
			anchor.setQueryParam("revision2", revision2);
		}
		copy(anchor, "selection");
		if (parameters != null) {
			// Extra parameters are applied last, so they override any same-named parameter set
			// above.
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				anchor.setQueryParam(parameter.getKey(), parameter.getValue());
			}
		}

		return url;
	}

	@Override
	@NotNull
	public RichPageLinkBuilder revision(@Nullable final String value) {
		return new RichPageLinkBuilderImpl(this).put("revision", value);
	}

	/**
	 * Changes this instance and returns it, so callers apply it only to a fresh copy.
	 */
	@NotNull
	private RichPageLinkBuilderImpl put(@NotNull final String key, @Nullable final String value) {
		map.put(key, value);
		return this;
	}

	@Override
	@NotNull
	public RichPageLinkBuilder selection(@Nullable final String value) {
		return new RichPageLinkBuilderImpl(this).put("selection", value);
	}

	@Override
	@NotNull
	public RichPageLinkBuilder additionalParameters(@NotNull StrictMap<String, String> parameters) {
		this.parameters = parameters;
		return this;
	}

	@Override
	@NotNull
	public RichPageLinkBuilder history() {
		return new RichPageLinkBuilderImpl(this).put("view", "history");
	}

}
