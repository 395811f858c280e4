package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

/**
 * Builds relative URLs rooted at "cydevia/" as a folder. The anchor part collects the fragment
 * path that the other builders extend.
 */
public class RelativeLinkBuilder implements EasyLinkBuilder {

	private EasyURL url = new EasyURL();
	public RelativeLinkBuilder() {
		url.addPathPart("cydevia");
		url.setFolder(true);
	}

	@NotNull
	@Override
	public EasyURLPart anchor() {
		return url.getAnchorPart();
	}

	@NotNull
	@Override
	public String toEncodedURL() {
		return url.toEncodedURL();
	}

}
