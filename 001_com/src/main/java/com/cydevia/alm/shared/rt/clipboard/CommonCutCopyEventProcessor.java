/*
 * Shared preparation for cut and copy. processBefore clones the selected content into a clipboard
 * container supplied by the event context, lets the parts or a text fragment adjust that copy, and
 * tags it with the model reference. It then moves the selection onto the container, which is where
 * the clipboard HTML and text are read from. Subclasses later rely on the container, selection and
 * scroll state set there, so processBefore must have returned true before they run.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.rt.selection.impl.RichTextSelectionBase;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.reina.web.js.util.ClipboardEventType;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommonCutCopyEventProcessor<C extends CommonEventContextWithParts> implements ClipboardCutCopyEventProcessor {

	@NotNull
	protected final C eventContext;
	@NotNull
	protected final SharedRichTextArea area;
	/**
	 * Null until processBefore succeeds; the getters and tryExecuteManually dereference it.
	 */
	protected HtmlElement clipboardContainer;
	protected RichTextSelectionBase selection;
	protected HtmlScrollState scrollState;

	public CommonCutCopyEventProcessor(@NotNull SharedRichTextArea area, @NotNull C eventContext) {
		this.area = area;
		this.eventContext = eventContext;
	}

	@Override
	public boolean processBefore() {
		HtmlElement newClipboardContainer = eventContext.createClipboardContainer();
		// Without a container nothing is prepared: the fields stay unset and false is returned.
		if (newClipboardContainer == null) {
			return false;
		}
		this.clipboardContainer = newClipboardContainer;
		if (!(eventContext.getSelection() instanceof RichTextSelectionBase)) {
			throw new IllegalStateException("Unexpected selection: " + eventContext.getSelection());
		} else {
			selection = (RichTextSelectionBase) eventContext.getSelection();
		}
		// A non-collapsed range inside a read-only widget part is widened to a parts selection
		// covering the whole widget element, with that part as both start and end. As a result,
		// the widget is taken as one unit.
		if (selection instanceof SelectionInsideReadOnlyPart) {
			ReadOnlyPart part = ((SelectionInsideReadOnlyPart) selection).getPart();
			if (part instanceof RpeWidgetPart && !selection.getRange().isCollapsed()) {
				selection = new SelectionOfParts(eventContext.getParts(), HtmlRange.createForNode(part.getElement()), part, part);
			}
		}
		// Captured before the selection moves into the container, so that dispose can restore it.
		scrollState = eventContext.getScrollState();
		copySelectionContentToContainer();
		processContainerContent();
		// This runs last because the range was read from the document selection above, and this
		// call replaces that selection.
		eventContext.setSelectionToClipboardContainer(clipboardContainer);
		GWT.log("processBeforeImpl cut copy end: " + clipboardContainer.getInnerHtml());
		return true;
	}

	private void copySelectionContentToContainer() {
		HtmlRange range = selection.getRange();
		ReadOnlyStrictList<HtmlNode> clonedContents = range.execute().cloneContents();
		clipboardContainer.getChildNodes().addAll(clonedContents);
	}

	/**
	 * Works only on the cloned nodes. With a parts selection, each part in the temporary container
	 * prepares itself; any other selection wraps the container in a fragment that is processed and
	 * cleaned up. The cut flag is passed in both cases.
	 */
	private void processContainerContent() {
		final boolean cut = getType() == ClipboardEventType.CUT;
		if (selection instanceof SelectionOfParts) {
			eventContext.visitPartsInClipboardTemporaryContainer(new PartVisitor<CommonRichTextPart>() {
				@Override
				public boolean visit(@NotNull CommonRichTextPart part) {
					part.processBeforeCutCopy(cut, eventContext);
					return true;
				}
			});
		} else {
			RichTextFragment fragment = new RichTextFragment(new RichTextNodeFactory(clipboardContainer), new SimpleRichTextChildNodesProxy(clipboardContainer));
			fragment.processBeforeCutCopy(cut, eventContext);
			fragment.cleanUp();
		}
		// Both branches end here: the container goes through removeZws and is then tagged with the
		// model reference as source info.
		RichTextCutCopyEventProcessor.removeZws(clipboardContainer);
		SourceOfPasteProviderImpl.addSourceInfo(clipboardContainer, eventContext.getCommonModel().getReference());
	}

	@Override
	public boolean tryExecuteManually(@Nullable String stringToPaste) {
		// Ignores the argument and writes the container's text and HTML straight to the clipboard.
		return ClipboardTool.copyTextToClipBoardDirectly(clipboardContainer.getInnerText(), clipboardContainer.getInnerHtml());
	}

	@Override
	public void setFocusToArea() {
		area.setFocus(true);
	}

	@Override
	@NotNull
	public String getHtmlForClipboard() {
		return clipboardContainer.getInnerHtml();
	}

	@Override
	@NotNull
	public String getTextForClipboard() {
		return clipboardContainer.getInnerText();
	}

	/**
	 * On the client, returns true only when the browser type reports Chrome and JSUtil.isEdge is
	 * false; elsewhere, the browser type flag is returned as is.
	 */
	protected boolean isChrome() {
		boolean isChromeOrEdge = eventContext.getUiContext().browserType().isChrome();
		if (GWT.isClient()) {
			if (isChromeOrEdge && !JSUtil.isEdge) {
				return true;
			}
			return false;
		} else {
			return isChromeOrEdge;
		}
	}

}
