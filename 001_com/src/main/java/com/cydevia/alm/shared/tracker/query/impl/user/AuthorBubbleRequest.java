/*
 * Loads the users offered by an author bubble: all users when allUsers is set, otherwise the
 * provider's project-users model. This matches the ProjectUsers label that UserBubble shows for
 * author fields inside a project.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthorBubbleRequest extends UserBubbleRequest {
	
	@SuppressWarnings("unused")
	private AuthorBubbleRequest(){
	}
	
	public AuthorBubbleRequest(EnumeratedBubbleModel trivialModel, EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
		super(trivialModel, initialModel, initialQuery);
	}
	@NotNull
	@Override
	public BubbleModelRequest myClone() {
		return new AuthorBubbleRequest((EnumeratedBubbleModel) this.getTrivialModel().myClone(), (EnumeratedBubbleModel) this.getInitialModel().myClone(), this.initialQuery);
	}
	
	@NotNull
	@Override
	protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
		// The id list comes from a throwaway request with an empty model and the same initial
		// query, leaving this request's models untouched.
		StrictListImpl<String> list = (new AuthorBubbleRequest(new EnumeratedBubbleModel(false), null, this.initialQuery)).getListOfIds();
		return this.allUsers ? provider.getAllUsersModel(list) : provider.getProjectUsersModel(list);
	}
	
}
