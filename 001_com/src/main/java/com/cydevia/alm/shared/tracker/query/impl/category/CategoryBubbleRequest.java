/*
 * A request for the categories enumerated bubble. The base class handles the trivial model, the
 * initial model and the initial query. This class only chooses the provider's categories model and
 * clones itself with copies of both models.
 */
package com.cydevia.alm.shared.tracker.query.impl.category;

import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryBubbleRequest extends AbstractEnumeratedBubbleRequest {

	public static String CATEGORIES_ID = "categories.id"; //$NON-NLS-1$
	
	@SuppressWarnings("unused")
	private CategoryBubbleRequest() {
	}

	public CategoryBubbleRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
		super(trivialModel, initialModel, initialQuery);
	}
	
	@NotNull
	@Override
	public BubbleModelRequest myClone() {
		// Both models are cloned, so edits to the copy do not reach the original. initialQuery is
		// passed on as the same reference.
		return new CategoryBubbleRequest((EnumeratedBubbleModel) getTrivialModel().myClone(), (EnumeratedBubbleModel) getInitialModel().myClone(),
				initialQuery);
	}

	/**
	 * Supplies the enumerated choices for this request from the provider's categories.
	 */
	@Override
	@NotNull
	protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
		return provider.getCategories();
	}
}
