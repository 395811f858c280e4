/*
 * Loads the users offered by a user bubble: the provider's all-users model when allUsers is set,
 * otherwise its assignable-users model. The ids passed along come from a throwaway request that
 * holds an empty model and the same initial query.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignableBubbleRequest extends UserBubbleRequest {
	
	@SuppressWarnings("unused")
	private AssignableBubbleRequest(){
	}
	
	public AssignableBubbleRequest(EnumeratedBubbleModel trivialModel, EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
		super(trivialModel, initialModel, initialQuery);
	}
	@NotNull
	@Override
	public BubbleModelRequest myClone() {
		// Copies both models but shares the initial query. The initial model must be non-null
		// here, even though the constructor accepts null.
		return new AssignableBubbleRequest((EnumeratedBubbleModel) this.getTrivialModel().myClone(), (EnumeratedBubbleModel) this.getInitialModel().myClone(), this.initialQuery);
	}
	
	@NotNull
	@Override
	protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
		StrictListImpl<String> list = (new AssignableBubbleRequest(new EnumeratedBubbleModel(false), null, this.initialQuery)).getListOfIds();
		return this.allUsers ? provider.getAllUsersModel(list) : provider.getAssignableUsersModel(list);
	}
	
}
