/*
 * Represents a work item in the document whose id could not be resolved. It keeps no editable
 * content, so most lifecycle, paste, merge, persistence and template hooks do nothing, and the
 * content queries report empty. Rendering writes one div carrying the id. For any target other
 * than SAVE, that div is also marked non-editable, named with UNRESOLVED_WI, and given the type
 * icon and an italic "does not exist" message. Cursor fixing and moving share a
 * SimplePartCursorFixer over the element, and the TOC label and title fall back to the raw id.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.SimplePartCursorFixer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.portal.shared.DefaultIconProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterUnresolved extends WorkItemLayouterBase {
	
	/**
	 * Value written as the name attribute of the rendered div for non-SAVE targets, so the element
	 * can be recognised as an unresolved work item.
	 */
	public static final String UNRESOLVED_WI = "unresolvedWI";
	
	public WorkItemLayouterUnresolved(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
		super(element, idHandler);
	}

	@Override
	public void reset() {
		// nothing to do
	}

	@Override
	public void cleanUp() {
		// nothing to do
	}

	@Override
	public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext uiContext) {
		// nothing to do
	}

	@Override
	public void append(@NotNull StrictList<RichTextNode> nodes) {
		// nothing to do
	}

	@NotNull
	@Override
	public PartCursorFixer fixCursor() {
		// A new fixer over the whole element is created on each call; moveCursor builds its mover
		// from this same method.
		return new SimplePartCursorFixer(element);
	}
	
	@NotNull
	@Override
	public WorkItemPartCursorMover moveCursor(@NotNull final DleEventContext eventContext) {
		return new WorkItemPartCursorMover(eventContext, fixCursor());
	}

	@Nullable
	@Override
	public HtmlRangePoint fixCursorMoving(@NotNull HtmlRangePoint startCursor, @NotNull HtmlEvent event) {
		// No adjusted cursor point is computed here; null is returned for every start point and
		// event.
		return null;
	}

	@NotNull
	@Override
	public PartKeyDownHandlerBase getKeyDownHandler(@NotNull final AbstractEvent event, @NotNull final HtmlRange range, @NotNull final WorkItemPart workItemPart,
			@NotNull DleModel dleModel) {
		// Key handling is not supported for an unresolved item, so any request for a handler ends
		// in UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void renderEditableContentOnly(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context) {
		// nothing to do
	}

	@Override
	public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int displayedNumber) {
		HtmlTagBuilder divBuilder = builder.append().div();

		HtmlAttributesBuilder attributes = divBuilder.attributes().id(idHandler.toString());
		// For SAVE, only the div with the id attribute is written, so the stored form carries no
		// icon, message or editing markers.
		if (context.getRenderTarget() != RichTextRenderTarget.SAVE) {
			attributes.contentNotEditable().name(UNRESOLVED_WI);
			attributes.className(getContainerClassName());
			
			renderTypeIcon(divBuilder.append(), context);
			
			//Add a message explaining work-item does not exist:
			addUnresolvedMessaage(context, divBuilder.append(), idHandler);
		}
		// The div is closed in both branches, so the SAVE output is an empty div holding just the
		// id.
		divBuilder.finished();
	}
	
	
	/**
	 * Builds an italic span reading the id, " - ", then the localized "does not exist" text with
	 * the localized work item noun passed as its single parameter. For example, id "WI-12" yields
	 * "WI-12 - " followed by that text.
	 */
	public static void addUnresolvedMessaage(@NotNull RichTextRenderingContext context, @NotNull HtmlContentBuilder builder, @NotNull DocumentWorkItemElementIdHandler idHandler) {
		HtmlTagBuilder labelSpan = builder.tag().span();
		labelSpan.attributes().style("font-style: italic;");
		String notFoundText = context.getUiContext().localization().getString("form.workitem.label.doesNotExist", 
				new String[] { context.getUiContext().localization().getString("definition.workItem") });
		labelSpan.append().text(idHandler.getId() + " - " + notFoundText);
		labelSpan.finished();
	}

	@Override
	public void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
		// nothing to do
	}

	@NotNull
	@Override
	public HtmlRange getContentRange() {
		// The whole element's contents form the content range, because there is no separate title
		// or description area.
		return HtmlRange.createForNodeContents(element);
	}
	
	@NotNull
	@Override
	public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
		// Neither simple formatting nor remove-formatting gets any range, since the content is not
		// editable.
		return ImmutableStrictList.EMPTY;
	}

	@NotNull
	@Override
	public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
		return ImmutableStrictList.EMPTY;
	}
	
	@Override
	public void showTypeIcon(boolean show) {
		// The icon is initialised from the element or layout first, so typeIcon is set before its
		// visibility is changed.
		initTypeIconFromElementOrLayout();
		typeIcon.show(show);
	}

	@Override
	public boolean isEmpty() {
		// Always reported empty, because there are no fields or description to hold content.
		return true;
	}

	@Override
	public boolean isDescriptionEmpty() {
		return true;
	}

	@NotNull
	@Override
	public HtmlRange insertElementContentAtCursor(@NotNull HtmlRange pasteRange, @NotNull HtmlElement contentForPaste) {
		// Pasting inserts nothing, and the given range is returned unchanged.
		return pasteRange;
	}

	@Override
	public void processForPasting(@NotNull DlePasteContext clipboardContext) {
		// nothing to do
	}

	@Override
	public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
		// nothing to do
	}

	@Override
	public boolean isMergeable(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouter baseContent, @NotNull WorkItemLayouter serverClone) {
		// Reports mergeable for any inputs, since there is no content that could conflict.
		return true;
	}

	@Override
	public boolean merge(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouter baseContent, @NotNull WorkItemLayouter clientClone) {
		//there is nothing to merge
		return false;
	}

	@NotNull
	@Override
	public String getTocLabel() {
		// Only the id is known, so it serves as the TOC label and, through getTocLabel, as the
		// title.
		return idHandler.getId();
	}

	@NotNull
	@Override
	public String getTitleOrDerivedTitle() {
		return getTocLabel();
	}

	@NotNull
	@Override
	public WorkItemTypeItem getLayoutWorkItemType() {
		// A new, empty WorkItemTypeItem is returned because no type is known for the item.
		return new WorkItemTypeItem();
	}

	@NotNull
	@Override
	public String getTypeIconUrl() {
		// The real type is unknown, so the default icon for "type" is used.
		return DefaultIconProvider.getNonNullDefaultIcon("type");
	}

	@Override
	public void applyTemplate(@NotNull WorkItemLayoutResolver layoutResolver) {
		// nothing to do
	}

}
