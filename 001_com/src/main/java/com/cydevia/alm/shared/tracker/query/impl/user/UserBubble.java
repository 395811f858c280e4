/*
 * Lets the user pick users from an enumerated list, and serves as the base for ApprovalsBubble.
 * The middle option of its filter panel is labeled by field kind. Switching that option sets
 * allUsers on the UserBubbleRequest, which subclasses read in getModelFromProvider to choose
 * between all users and a narrower provider list.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleFilterPanel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.widget.SharedViewerFilter;

import org.jetbrains.annotations.NotNull;

public class UserBubble extends EnumeratedBubble {
	
	/**
	 * Protected so that subclasses such as ApprovalsBubble can declare their own no-argument
	 * constructors.
	 */
	protected UserBubble(){
	}
	
	public UserBubble(String aFieldId, String aFieldLabel, UserBubbleRequest modelRequest) {
		super(aFieldId, aFieldLabel, modelRequest);
	}
	
	@NotNull
	@Override
	public Bubble myClone() {
		return new UserBubble(this.fieldId, this.fieldLabel, (UserBubbleRequest) this.modelRequest.myClone());
	}

	@Override
	protected Bubble createCompleteClone() {
		return myClone();
	}
	
	@NotNull
	@Override
	protected String getLabelNone(@NotNull UiContext context) {
		return context.localization().getString("bubblePanel.userBubble.None");
	}
	
	@NotNull
	@Override
	protected String getLabelAny(@NotNull UiContext context) {
		return context.localization().getString("bubblePanel.userBubble.Any");
	}
	
	protected String getLabelForMiddleSearchOption() {
		// Author fields get the ProjectUsers label only when the context scope has a project id,
		// and null otherwise. Every other field gets Assignables.
		if (UserBubbleRequest.isAuthor(this.fieldId)) {
			if (getContext().getScope() != null && getContext().getScope().getProjectId() != null) {
				return this.context.localization().getString("bubblePanel.userBubble.ProjectUsers");
			}
			return null;
		} else {
			return this.context.localization().getString("bubblePanel.userBubble.Assignables");
		}
	}
	
	@Override
	protected void createFilterPanel() {
		this.filterPanel = new EnumeratedBubbleFilterPanel<EnumeratedBubleItem>(this.context, this.multiValueSelector, getLabelForMiddleSearchOption()) {
			@Override
			protected void focusSearchField() {
				UserBubble.this.searchField.setFocus();
			}
			
			// The cast requires modelRequest to be a UserBubbleRequest, which the public
			// constructor enforces through its parameter type.
			@Override
			protected void setAllToRequest(boolean value) {
				((UserBubbleRequest) UserBubble.this.modelRequest).setAllUsers(value);
			}
			
			@Override
			protected void requestItems() {
				UserBubble.this.requestItems();
			}
			
			@NotNull
			@Override
			protected SharedViewerFilter<EnumeratedBubleItem> getFilterForSelectedItems() {
				return UserBubble.this.getFilterForSelectedItemsImpl();
			}
		};
	}
	
}
