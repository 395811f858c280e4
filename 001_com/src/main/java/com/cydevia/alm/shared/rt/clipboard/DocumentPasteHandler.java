/*
 * Paste handler for DleModel documents. Each paste event gets a new Processor built on
 * CommonPasteEventProcessor, which uses a DlePasteContext carrying the model's permissions. The
 * simple paste path tags the paste with the work item of the part holding the selection. Low-level
 * cleaning turns block widgets in the clipboard content into paragraphs.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class DocumentPasteHandler extends CommonPartClipboardHandler<DleEventContext> {

	public DocumentPasteHandler(@NotNull DleModel model, @NotNull RichTextClipboardHandlerHelper helper, @NotNull SharedRichTextArea area) {
		super(model, helper, area);
	}

	@Override
	protected void handle(@NotNull AbstractEvent<DleEventContext> event) {
		helper.handle(event.getBasicEvent(), event.getEventContext(), new Processor(event, area));
	}

	private final class Processor extends CommonPasteEventProcessor<DleEventContext> {

		public Processor(@NotNull AbstractEvent<DleEventContext> event, @NotNull SharedRichTextArea area) {
			super(event, area);
		}

		@Override
		@NotNull
		protected CommonPartPasteContext<DleEventContext> createPasteContext(@NotNull SourceOfPasteProvider sourceProvider) {
			// Permissions come from the outer handler's model, which getModel casts to DleModel.
			DlePermissions permissions = DocumentPasteHandler.this.getModel().getPermissions();
			return new DlePasteContext(sourceProvider, eventContext, permissions);
		}

		@Override
		protected void processAfterSimple(@NotNull CommonCommandTransaction transaction) {
			try {
				// Only a selection inside a WorkItemOrHeadingPart sets a current object reference;
				// otherwise none is set here.
				if (selection instanceof SelectionInsideEditablePart) {
					EditablePart part = ((SelectionInsideEditablePart) selection).getPart();
					if (part instanceof WorkItemOrHeadingPart) {
						pasteContext.setCurrentObjectReference(((WorkItemOrHeadingPart) part).getIdHandler().getWorkItemReference());
					}
				}
				cleanUpClipboardContainerSimple();
				insertElementContentAtCursor(transaction, clipboardContainer);
			} finally {
				// Cleared in finally so the reference never outlives this paste, even if insertion
				// throws.
				pasteContext.setCurrentObjectReference(null);
			}
		}

		@Override
		protected void lowLevelCleaning() {
			// The loop walks a list built from the children before any replacement, because
			// converting a widget swaps nodes in the container.
			StrictListImpl<HtmlNode> elements = new StrictListImpl<HtmlNode>(clipboardContainer.getChildNodes());
			for (HtmlNode node : elements) {
				if (convertBlockWidgetToParagraph(node)) {
				}
			}
		}

	}

	/**
	 * For a block widget node, cleans it with cleanUpBlockWidgetForPastingOutsideRpe, replaces it
	 * with a new p element created from it and returns true. Any other node is left as is and
	 * false is returned.
	 */
	public boolean convertBlockWidgetToParagraph(@NotNull HtmlNode node) {
		if (RpeWidgetPart.is(node)) {
			new RpeWidgetElementDelegate(node.asElement(), false).clipboardProcessor().cleanUpBlockWidgetForPastingOutsideRpe();
			HtmlUtils.replaceByAnother(node.asElement().createNewElement().p(), node);
			return true;
		} else {
			return false;
		}
	}

	@Override
	@NotNull
	protected DleModel getModel() {
		return (DleModel) super.getModel();
	}

}
