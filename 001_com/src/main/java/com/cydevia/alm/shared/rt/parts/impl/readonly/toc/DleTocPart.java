/*
 * Provides the table of contents part of the document editor and the context used to rebuild it.
 * ClientDleTocContext supplies labels, icons, link target ids and outline numbering settings for
 * work item and heading parts. When it is built from the document properties sidebar it also asks
 * for recalculation. update takes a computed TocTree, renders icon and content into fresh HTML and
 * swaps it into the element. navigate moves the cursor to the part behind a clicked entry, and
 * updateSidebar refreshes the TOC sidebar after a rebuild started from TocContextMenu.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.dle.sidebar.document.DleDocumentPropertiesSidebar;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleTocPart extends CommonTocPart {

	/**
	 * The constructor writes this value into the element id of every instance.
	 */
	@NotNull
	private static final String editableDleTocParts = "cydevia_wiki macro name=toc";

	/**
	 * Tells context in which should be calculated numbers and labels
	 * just for updating Table Of Content in the specified document.
	 * <p>
	 */
	public static class ClientDleTocContext implements TocContext {

		/**
		 * True only for a context built from the sidebar; reported by isRecalculationRequired.
		 */
		private boolean isRecalculationIsRequired;

		private boolean isEnabled;

		private String prefix;

		private SharedLocalization localization;

		@NotNull
		private final DocumentReference documentReference;

		/**
		 * Keeps only the document reference: recalculation is off, numbering stays disabled, and
		 * prefix and localization stay null.
		 */
		public ClientDleTocContext(@NotNull final DocumentReference documentReference) {
			this.documentReference = documentReference;
			this.isRecalculationIsRequired = false;
		}

		/**
		 * Reads the numbering switch and prefix once at construction, so later sidebar changes are
		 * only seen by a new context.
		 */
		public ClientDleTocContext(
			@NotNull final SharedLocalization localization,
			@NotNull final DleDocumentPropertiesSidebar documentPropertiesSidebar
		) {
			this.isRecalculationIsRequired = true;
			this.isEnabled = documentPropertiesSidebar.isOutlineNumberEnabled();
			this.prefix = documentPropertiesSidebar.getOutlinePrefix();
			this.localization = localization;
			this.documentReference = documentPropertiesSidebar.getDleModel().getDocumentReference();
		}

		@Override
		@NotNull
		public SharedLocalization localization() {
			return this.localization;
		}

		@Nullable
		@Override
		public String getLabel(@NotNull final RpeHeadingPart part) {
			// Only document editor work item and heading parts are supported here; the rich page
			// heading and reference overloads throw.
			throw new UnsupportedOperationException();
		}

		@Nullable
		@Override
		public String getLabel(@NotNull final WorkItemOrHeadingPartBase part) {
			return part.getTypeIconHelper().getTocLabel();
		}

		@Nullable
		@Override
		public String getIcon(@NotNull final WorkItemOrHeadingPartBase part) {
			return part.getTypeIconHelper().getTypeIconUrl();
		}

		@Override
		public boolean isRecalculationRequired() {
			return this.isRecalculationIsRequired;
		}

		@Override
		public boolean isOutlineNumbersEnabled() {
			return this.isEnabled;
		}

		@Nullable
		@Override
		public String getOutlinePrefix() {
			return this.prefix;
		}

		@NotNull
		@Override
		public String getIdForLinkTarget(@NotNull final RpeHeadingPart part) {
			throw new UnsupportedOperationException();
		}

		@NotNull
		@Override
		public String getIdForLinkTarget(@NotNull final WorkItemOrHeadingPartBase part) {
			// Combines the part's element id with the project of the document this context was
			// built for.
			final DocumentWorkItemElementIdHandler handler
				= new DocumentWorkItemElementIdHandler(part.getElement().getId(), this.documentReference.projectId());
			return handler.getId();
		}

		@Nullable
		@Override
		public String getLabel(@NotNull final WorkItemReference reference) {
			throw new UnsupportedOperationException();
		}
	}

	public static void navigate(@NotNull final DleModel model, @NotNull final HtmlNode target) {
		// The entry link carries the target part id in its name attribute; links without one are
		// ignored.
		final String partId = target.getAttribute().byName("name");
		if (partId != null) {
			// The lookup runs inside a focused editor context, and an id that matches no work item
			// part is skipped.
			model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
				@Override
				public void run(@NotNull final DleEventContext context) {
					final EditablePart part = context.getParts().find().workItemPartByPartId(partId);
					if (part != null) {
						// Scrolls first, then gives the content area focus, so the cursor move to
						// the start of the part lands in the content area.
						context.scrollToElement(part.getElement());
						model.getContentModel().setFocusToArea();
						part.getSelectionHelper().moveCursor(context).toStart();
					}
				}
			});
		}
	}

	public DleTocPart(@NotNull final HtmlElement element, @NotNull final PartIdGenerator idGenerator) {
		super(element, idGenerator);

		// Normalizes the id so every document editor TOC element carries the same constant id,
		// whatever the HTML held.
		if (!editableDleTocParts.equals(element.getId())) {
			element.setId(editableDleTocParts);
		}
	}

	@Override
	public boolean isOnlyContentOfWorkItemChanged(@NotNull final DlePart originalPart) {
		// Always false: a TOC is never treated as a content-only work item change.
		return false;
	}

	@Override
	public boolean isSame(
		@NotNull final RichTextMergeContext context,
		@NotNull final CommonRichTextPart currentPart
	) {
		// Two parts match only if both id and concrete class agree; the element content is not
		// compared.
		if (!getId().equals(currentPart.getId())) {
			return false;
		}
		if (!this.getClass().equals(currentPart.getClass())) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		return new StringBuilder("TOC: ").append(getId()).toString();
	}

	@Override
	protected void createContextMenu(@NotNull final ContextMenuBuilder builder) {
		new TocContextMenu(builder, this).create();
	}

	public static void updateSidebar(@NotNull final DleModel dleModel) {
		final DleSidebarModel sidebarModel = dleModel.getSidebarModel();
		// No refresh happens while the TOC sidebar is hidden.
		if (sidebarModel.getTocSidebar().isShown()) {
			sidebarModel.getTocSidebar().update();
		}
	}

	public void update(
		@NotNull final UiContext context,
		@NotNull final DocumentReference documentReference,
		@NotNull final TocTree tree
	) {
		this.tocTree = tree;

		final HtmlBuilder builder = context.createHtmlBuilderFor().dleEditor();

		final RichTextRenderingContext richTextRenderingContext = new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR)
				.setMainObjectReference(documentReference);

		renderIcon(builder.append(), richTextRenderingContext);
		renderContent(builder.append(), richTextRenderingContext);

		// The whole inner HTML is replaced, so a selection inside the element has to be restored
		// by the caller, as TocContextMenu does.
		this.element.setInnerHtml(builder.toString());
		this.element.setAttribute("class", "cydevia-dle-toc");

		// Unless editable content is allowed in this UI context, the element is marked not
		// editable, so the browser does not let the user type into it.
		if (!shouldBeWithEditableContent(context)) {
			this.element.setAttribute("contenteditable", "false");
		}
	}
}
