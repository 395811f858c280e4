/*
 * Same enablement rules as InsertCommentAction, inherited through its constructor, but execute
 * asks the sidebar for a signature comment instead of a plain one.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public class InsertSignatureCommentAction extends InsertCommentAction {

	public InsertSignatureCommentAction(@NotNull final DleEventContext context, @NotNull final DleSidebarModel sidebarModel, @NotNull ReadOnlyStrictList<CommonRichTextPart> partForChange) {
		super(context, sidebarModel, partForChange);
	}

	@Override
	public void execute(final boolean value) {
		sidebarModel.insertSignatureComment();
	}
}
