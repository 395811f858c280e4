/*
 * Carries the edited layout list and heading layout, taken from the client editor, into
 * persistence. persist writes the layouts and then the heading layout into the document currently
 * being saved.
 */
package com.cydevia.alm.shared.dle.layouts;

import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLayoutsSaveRequest extends DleSubSaveRequest {

	private ArrayList<JSModuleRenderingLayout> layouts;
	private @Nullable JSModuleRenderingLayout headingLayout;

	public DleLayoutsSaveRequest(@NotNull ArrayList<JSModuleRenderingLayout> layouts, @Nullable JSModuleRenderingLayout headingLayout) {
		this.layouts = layouts;
		this.headingLayout = headingLayout;

	}

	/**
	 * No-argument constructor for serialization; it leaves both fields null.
	 */
	@SuppressWarnings("unused")
	private DleLayoutsSaveRequest() {
	}

	@Override
	public void persist(@NotNull DlePersistContext persistContext) {
		InternalUpdatableDocument currentDocument = persistContext.getCurrentDocument();
		currentDocument.saveLayouts(layouts);
		currentDocument.saveHeadingLayout(headingLayout);
	}
}
