/*
 * Serializable parse result holding the bubbles found in a query and the leftover tail text, which
 * may be null.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleParserResponse implements IsSerializable {

	private ImmutableStrictList<Bubble> bubbles;
	@Nullable
	private String tail;

	private BubbleParserResponse() {
		//for serialization
	}

	public BubbleParserResponse(@Nullable StrictListImpl<Bubble> bubbles, @Nullable String tail) {
		this.tail = tail;
		// A null list becomes the shared empty list, so bubbles() has a list even when none was
		// passed.
		this.bubbles = bubbles != null ? bubbles.toImmutable() : ImmutableStrictList.EMPTY;
	}

	@NotNull
	public ImmutableStrictList<Bubble> bubbles() {
		return bubbles;
	}

	@Nullable
	public String tail() {
		return tail;
	}
}
