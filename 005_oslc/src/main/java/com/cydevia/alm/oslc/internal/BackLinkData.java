/*
 * Carries one back link between the service and the OSLC client. The remote item id, its URL and
 * the role are fixed at construction. The resource model and its ETag start as null and can be set
 * afterwards through their setters.
 */
package com.cydevia.alm.oslc.internal;

import com.cydevia.alm.oslc.internal.model.BaseResource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackLinkData {
	@NotNull
	private String oslcItemId;

	@NotNull
	private String oslcItemURL;

	@NotNull
	private String role;

	/**
	 * Stays null until setModel is called, so readers of getModel must handle null.
	 */
	@Nullable
	private BaseResource model;

	@Nullable
	private String eTag;

	public BackLinkData(@NotNull String oslcItemId, @NotNull String oslcItemURL, @NotNull String role) {
		this.oslcItemId = oslcItemId;
		this.oslcItemURL = oslcItemURL;
		this.role = role;
	}

	@NotNull
	public String getOslcItemId() {
		return oslcItemId;
	}

	@NotNull
	public String getOslcItemURL() {
		return oslcItemURL;
	}

	@Nullable
	public BaseResource getModel() {
		return model;
	}

	@Nullable
	public String getETag() {
		return eTag;
	}

	public void setModel(@Nullable BaseResource model) {
		this.model = model;
	}

	public void setETag(@Nullable String eTag) {
		this.eTag = eTag;
	}

	@NotNull
	public String getRole() {
		return role;
	}
}
