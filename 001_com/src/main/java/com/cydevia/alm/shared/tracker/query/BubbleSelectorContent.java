/*
 * Serializable bundle of three selector element lists: favourites, recent and all. The public
 * constructor wraps each given collection in an ImmutableStrictList, and the getters return those
 * lists.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class BubbleSelectorContent implements IsSerializable {

	private ImmutableStrictList<BubbleSelectorElement> favourites;
	private ImmutableStrictList<BubbleSelectorElement> recent;
	private ImmutableStrictList<BubbleSelectorElement> all;

	/**
	 * No-argument constructor for GWT RPC deserialization; making it private keeps callers on the
	 * three-list constructor.
	 */
	private BubbleSelectorContent() {
	}

	public BubbleSelectorContent(@NotNull final Collection<BubbleSelectorElement> favourites, @NotNull final Collection<BubbleSelectorElement> recent, @NotNull final Collection<BubbleSelectorElement> all) {
		this.favourites = new ImmutableStrictList<BubbleSelectorElement>(favourites);
		this.all = new ImmutableStrictList<BubbleSelectorElement>(all);
		this.recent = new ImmutableStrictList<BubbleSelectorElement>(recent);
	}

	@NotNull
	public ImmutableStrictList<BubbleSelectorElement> getFavourites() {
		return favourites;
	}

	@NotNull
	public ImmutableStrictList<BubbleSelectorElement> getRecent() {
		return recent;
	}

	@NotNull
	public ImmutableStrictList<BubbleSelectorElement> getAll() {
		return all;
	}

}
