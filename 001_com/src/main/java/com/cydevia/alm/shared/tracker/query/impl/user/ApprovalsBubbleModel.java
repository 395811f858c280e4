/*
 * Holds the selected users of an approvals bubble together with an approval option, Approved by
 * default. setApprovalsOption changes the option and notifies listeners. The option also changes
 * silently when an enumeration id carrying an option prefix is transformed. Cloning copies the
 * option.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ApprovalsBubbleModel extends EnumeratedBubbleModel {

	@NotNull
	private ApprovalsOption option = ApprovalsOption.Approved;
	
	public ApprovalsBubbleModel() {
		this(new ArrayList<EnumeratedBubleItem>());
	}
	
	public ApprovalsBubbleModel(@NotNull Collection<EnumeratedBubleItem> possibleItems) {
		super(possibleItems, false);
	}
	
	public void setApprovalsOption(@NotNull ApprovalsOption option) {
		if (this.option != option) {
			this.option = option;
			fireNotification();
		}
	}
	
	@NotNull
	public ApprovalsOption getApprovalsOption() {
		return this.option;
	}
	
	@Override
	protected String transformEnumerationValue(String id) {
		// Example: the id fullxxxapprovedxxxu1 sets the option to Approved and passes u1 on. Ids
		// without a recognized prefix pass through unchanged. No notification is fired here.
		final ApprovalsOption option = ApprovalsOption.getOption(id);
		if (option != null) {
			id = ApprovalsOption.extractUserId(option, id);
			this.option = option;
		}
		return super.transformEnumerationValue(id);
	}
	
	@Override
	public void any() {
		if (!any) {
			any = true;
			selectedItems.clear();
			fireNotification();
		}
	}
		
	@Override
	public void none() {
		// The none state is not supported here; an approvals query for none is restored as any
		// with not set.
		throw new UnsupportedOperationException();
	}

	@Override
	@NotNull
	protected BubbleModel createClone() {
		return new ApprovalsBubbleModel();
	}
	
	@Override
	protected BubbleModel configureClone(@NotNull BubbleModel clone) {
		ApprovalsBubbleModel model = (ApprovalsBubbleModel) clone;
		model.option = this.option;
		return super.configureClone(clone);
	}
	
}
