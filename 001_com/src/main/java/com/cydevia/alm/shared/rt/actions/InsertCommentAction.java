/*
 * Toolbar action that starts a new comment in the sidebar. Whether it is enabled is computed once
 * in the constructor from permissions, the navigation language and the single part for change, so
 * later changes show only in a new instance. execute ignores its argument and forwards to the
 * sidebar model; the action reports no toggle, no selection range and no parts to change, so it
 * edits no document HTML itself.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertCommentAction implements FormattingAction {
	/**
	 * Comment button debug id selector.
	 */
	public static final String BUTTON_DEBUG_ID = "cydevia-DLE-toolbar-insert-comment-debug-id";

	@NotNull
	protected final DleSidebarModel sidebarModel;

	/**
	 * Insert is enabled.
	 */
	private final boolean enabled;

	public InsertCommentAction(@NotNull final DleEventContext context, @NotNull final DleSidebarModel sidebarModel,
			@NotNull ReadOnlyStrictList<CommonRichTextPart> partForChange) {
		this.sidebarModel = sidebarModel;

		// isInsertAllowed is overridable and runs inside the constructor, so an override runs
		// before a subclass's own fields are set.
		enabled = isInsertAllowed(context, sidebarModel, partForChange);
	}

	protected boolean isInsertAllowed(@NotNull final DleEventContext context, @NotNull final DleSidebarModel sidebarModel,
			@NotNull final ReadOnlyStrictList<CommonRichTextPart> partForChange) {
		boolean enabled = false;
		// Exactly one part is required; zero or several parts leave the action disabled.
		if (partForChange.size() == 1) {
			DlePermissions permissions = sidebarModel.getDleModel().getPermissions();
			CommonRichTextPart part = partForChange.iterator().next();

			// Starts from the comment permission; each later check can only clear the flag through
			// &=, never set it.
			enabled = permissions.canComment();

			//Comments allowed only in "default" language, what ever it is.
			enabled &= sidebarModel.getDleModel().getNavigationHelper().getLanguage() == null;

			// A work item or heading is commentable when editable, external, or when permissions
			// allow comments on the referenced work item; a work item part must also accept the
			// current selection.
			if (part instanceof WorkItemOrHeadingPart) {
				DocumentWorkItemElementIdHandler idHandler = ((WorkItemOrHeadingPart) part).getIdHandler();
				// part could be as not commentable even for editable. Some part is just context one.
				enabled &= part.isEditable() || idHandler.isExternal() || permissions.isWICommentable(idHandler.getWorkItemReference());

				// concrete work item could be commentable or not for some reason
				if (part instanceof WorkItemPart) {
					enabled &= ((WorkItemPart) part).isCommentable(context.getSelection());
				}
			} else {
				// Any other part qualifies unless it is a ReadOnlyPart.
				enabled &= !(part instanceof ReadOnlyPart);
			}
		}
		return enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isToggled() {
		return false;
	}

	@Override
	public void execute(final boolean value) {
		sidebarModel.insertComment();
	}

	@Override
	@Nullable
	public HtmlRange getRangeForSelection() {
		return null;
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<CommonRichTextPart> getPartsForChange() {
		// No parts are registered for change; the comment is created through the sidebar model.
		return ImmutableStrictList.EMPTY;
	}
}
