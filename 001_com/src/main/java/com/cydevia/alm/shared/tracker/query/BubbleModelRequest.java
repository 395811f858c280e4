package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes the request, which requires model for value selection in bubble.
 */
public interface BubbleModelRequest extends IsSerializable {

	/**
	 * Null means no initial query part.
	 */
	void setInitialQuery(@Nullable LuceneQueryPart queryPart);
	
	/**
	 * Three levels of model: trivial, initial and full. Only the full one needs a provider.
	 */
	@NotNull
	BubbleModel getTrivialModel();

	@NotNull
	BubbleModel getInitialModel();

	@NotNull
	BubbleModel getFullModel(@NotNull BubbleModelProvider provider);

	@NotNull
	BubbleModelRequest myClone();
}
