/*
 * Holds one row of the merge view: references to the left and right work items, candidate actions
 * in each direction, and the action the user picked. The sidebar view is built lazily by
 * getSidebarDetail and kept in a transient field. setSelectedAction pushes each change to that
 * view and, through the view's callback, to the compare view's save button and panel colour. key()
 * identifies the row by both work item paths.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.client.Callback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWIsMergeNode implements Serializable {
	/**
	 * Panel colour passed to the compare view when the selection is cleared.
	 */
	public static final String noActionColor = "#ddd";

	@Nullable
	WorkItemReference left;

	@Nullable
	WorkItemReference right;

	@NotNull
	StrictList<DleWIsMergeAction> toLeftActions = new StrictListImpl<DleWIsMergeAction>();

	@NotNull
	StrictList<DleWIsMergeAction> toRightActions = new StrictListImpl<DleWIsMergeAction>();

	@Nullable
	private DleWIsMergeAction selectedAction;

	/**
	 * Reset to false whenever the selection is cleared.
	 */
	boolean selectedActionIsToRight;

	/**
	 * Transient, so it is not serialized and must be rebuilt by getSidebarDetail.
	 */
	private transient DleWIsMergeNodeView view;

	public DleWIsMergeNode(@Nullable WorkItemReference left, @Nullable WorkItemReference right) {
		this.left = left;
		this.right = right;
	}

	private DleWIsMergeNode() {
	}

	@Nullable
	public DleWIsMergeAction getSelectedAction() {
		return this.selectedAction;
	}

	/**
	 * Requires the view built by getSidebarDetail. It unmarks the old action, stores the new one
	 * and refreshes arrows and bubble, then marks the new action. It finally notifies the compare
	 * view, where a null action maps to noActionColor.
	 */
	public void setSelectedAction(@Nullable DleWIsMergeAction selectedAction) {
		if (this.selectedAction != null) {
			this.selectedAction.markSelected(false);
		}
		this.selectedAction = selectedAction;
		this.view.updateArrowButtons();
		this.view.updateBubble();
		if (selectedAction != null) {
			selectedAction.markSelected(true);
		} else {
			this.selectedActionIsToRight = false;
		}

		this.view.changeCallback.onSuccess(selectedAction);
	}

	/**
	 * Drops the selection and view without unmarking or notifying; the next getSidebarDetail
	 * builds a fresh view.
	 */
	public void discardChanges() {
		this.selectedAction = null;
		this.view = null;
	}

	@NotNull
	public String renderIdsToHtml(@NotNull HtmlContentBuilder builder) {
		WorkItemReference leftWI = this.left;
		WorkItemReference rightWI = this.right;

		HtmlTagBuilder row = builder.tag().table().append().tag().tr();

		HtmlTagBuilder cell = row.append().tag().td();
		cell.attributes().className("cydevia-Merge-sidebar-ids-left");
		cell.append().text(leftWI != null ? leftWI.id() : builder.context().localization().getString("compare.merge.sidebar.ids.noItem"));

		cell = row.append().tag().td();
		cell.attributes().className("cydevia-Merge-sidebar-ids-center");
		cell.append().text(builder.context().localization().getString("compare.merge.sidebar.ids.ampersand"));

		cell = row.append().tag().td();
		cell.attributes().className("cydevia-Merge-sidebar-ids-right");
		cell.append().text(rightWI != null ? rightWI.id() : builder.context().localization().getString("compare.merge.sidebar.ids.noItem"));

		return builder.toString();
	}

	@SuppressWarnings("null")
	@NotNull
	public String key() {
		// Joins both paths with a colon, and a missing side goes through StringUtils.getNotNull,
		// so rows can be matched by path pair.
		return key(toPath(this.left), toPath(this.right));
	}

	@SuppressWarnings("null")
	public static String key(@Nullable String leftPath, @Nullable String rightPath) {
		return StringUtils.getNotNull(leftPath) + ":" + StringUtils.getNotNull(rightPath);
	}

	@Nullable
	private String toPath(@Nullable WorkItemReference reference) {
		return reference != null ? reference.toPath() : null;
	}

	@NotNull
	public SharedWidget<?> getSidebarDetail(@NotNull final UiContext context, @NotNull final DleWorkItemsCompareOtherView compareView) {
		// The view is created once; later calls ignore the passed context and compareView and
		// return the same panel.
		if (this.view == null) {
			this.view = new DleWIsMergeNodeView(this, context, new Callback<DleWIsMergeAction, Void>() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void onSuccess(DleWIsMergeAction result) {
					compareView.updateSaveButton();
					compareView.updateSelectedNodeLeftPanel(result == null ? noActionColor : result.color());
				}

				@Override
				public void onFailure(Void reason) {
					// ignore this
				}
			});
		}
		return this.view.mainPanel;
	}

}
