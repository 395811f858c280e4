/*
 * Pastes a URL into an editable rich-text part by first putting an empty placeholder span at the
 * selection and then filling that span with a hyperlink once the server has parsed the URL.
 * prepare records the selection range and the formatter ranges that overlap it. execute deletes
 * those ranges, inserts the span with a unique id, opens a link popup and sends the parse request.
 * Later steps (the RPC result, the dialog's insert and render-option changes) find the span only
 * by that id, clear it and insert the link at its start. The static popup field is shared with
 * RtePasteLinkCommand, so the two commands together track at most one open popup.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextSpan;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PasteLinkCommand implements CommonCommand<CommonEventContextWithParts> {

	/**
	 * Copied into RichTextSpan.immortalSpanIdPrefix each time execute runs.
	 */
	public static final String elementPrefix = "pastedLink";
	/**
	 * Shared with RtePasteLinkCommand and bumped once per constructed command, so placeholder ids
	 * from both commands differ within one run.
	 */
	public static int counter;
	/**
	 * The popup opened most recently by either command; reset to null by closePopup and by the
	 * popup's own hide.
	 */
	static LinkPopup previousLinkPopup;

	@NotNull
	private final UiContext context;
	@NotNull
	private SharedRichTextArea area;
	@Nullable
	private final String currentProjectId;
	@NotNull
	private final String url;
	@NotNull
	private final String elementId;
	/**
	 * Set by prepare, or by the undo command's prepare, and replaced in execute by the range left
	 * after deletion.
	 */
	private HtmlRange range;
	@NotNull
	private final StrictList<HtmlRange> rangesForDelete = new StrictListImpl<>();

	public PasteLinkCommand(@NotNull UiContext context, @NotNull SharedRichTextArea area, @Nullable String currentProjectId, @NotNull String url) {
		this.context = context;
		this.area = area;
		this.currentProjectId = currentProjectId;
		this.url = url;
		this.elementId = generateElementId();
	}

	@NotNull
	private String generateElementId() {
		// The first command built gets "pastedLink_0", the next "pastedLink_1", and so on.
		return new StringBuilder("pastedLink_").append(PasteLinkCommand.counter++).toString();
	}

	public static boolean isHyperlink(@Nullable String content) {
		if (content == null) {
			return false;
		}
		String text = content.trim();
		if (!text.startsWith("http://") && !text.startsWith("https://")) {
			return false;
		}
		return true;
	}

	@Override
	public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
		CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
		if (selection instanceof SelectionInsideEditablePart) {
			SelectionInsideEditablePart selectionInEditablePart = (SelectionInsideEditablePart) selection;
			EditablePart part = selectionInEditablePart.getPart();
			transaction.partForChange(part);
			range = selectionInEditablePart.getRange();
			initRangesForDelete(selectionInEditablePart.getFormatterFactory().getRangesForSimpleAction());
			return true;
		}
		return false;
	}

	private void initRangesForDelete(@NotNull ReadOnlyStrictList<HtmlRange> ranges) {
		for (HtmlRange rangeForFormatting : ranges) {
			// intersect yields null when there is no overlap, so only the parts of the formatter
			// ranges that lie in the selection are kept.
			HtmlRange result = this.range.intersect(rangeForFormatting);
			if (result != null) {
				this.rangesForDelete.add(result);
			}
		}
	}

	@Override
	public void execute(@NotNull CommonCommandTransaction transaction) {
		if (range == null) {
			return;
		}
		if (!range.isCollapsed()) {
			// Deletes from the last range to the first, so removing a later range does not shift
			// the offsets of earlier ones still waiting. range ends up as the result of deleting
			// the first range. If nothing overlapped, range stays as selected.
			for (int i = rangesForDelete.size() - 1; i >= 0; i--) {
				range = CellUtils.deleteWithRespectToTable(rangesForDelete.get(i));
			}
			transaction.getEventContext().setHtmlRange(range);
		}
		// The span is made through the start container, so it belongs to the same document as the
		// insertion point.
		HtmlElement spanContainer = range.getStart().getContainer().createNewElement().span();
		RichTextSpan.immortalSpanIdPrefix = PasteLinkCommand.elementPrefix;
		spanContainer.setId(elementId);
		// The span stays empty until a hyperlink is chosen or parsed.
		range.execute().insertNode(spanContainer);
		insertHyperlink(transaction.getEventContext());
	}

	private void insertHyperlink(@NotNull CommonEventContextWithParts context) {
		// The popup is shown before the request so that its progress panel can reflect the pending
		// call.
		final LinkPopup linkPopup = createAndShowLinkPopup(context);
		this.context.service().universalService().initialize(new LinkParserRequest(url, currentProjectId),
				new RPCWidgetCallback<LinkParserRequest>(null, linkPopup.getProgressPanel(), false) {
					@Override
					public void callback(LinkParserRequest result) {
						// The server's parse result fills the span directly, not through the
						// command stack.
						PasteLinkCommand.this.insertHyperlink(context, result.hyperlink);
					}
				});
	}

	@NotNull
	private LinkPopup createAndShowLinkPopup(@NotNull final CommonEventContextWithParts context) {
		// A null hyperlink from the dialog is ignored; otherwise it replaces the span's content
		// through an undoable command.
		final LinkDialog linkDialog = new LinkDialog(this.context, currentProjectId, true) {

			@Override
			public void insert(@Nullable SmartHyperlink hyperlink) {
				if (hyperlink != null) {
					PasteLinkCommand.this.insertHyperlinkWithUndo(context, hyperlink);
				}
			}
		};
		LinkPopup linkPopup = new LinkPopup(this.context, createLinkContext(linkDialog), area) {

			@Override
			public void handleRenderOptionChanged(@NotNull SmartHyperlink hyperlink) {
				super.handleRenderOptionChanged(hyperlink);
				PasteLinkCommand.this.insertHyperlinkWithUndo(context, hyperlink);
			}

			@Override
			void hide() {
				// Clears the shared field so a later closePopup does not hide this popup again.
				previousLinkPopup = null;
				super.hide();
			}

		};
		// Hides any popup left from an earlier paste, by either command, before this one is
		// recorded.
		closePopup();
		previousLinkPopup = linkPopup;
		return linkPopup;
	}

	public static void closePopup() {
		if (previousLinkPopup != null) {
			previousLinkPopup.hide();
			previousLinkPopup = null;
		}
	}

	/**
	 * Wraps the insertion in a command run on the model's command stack, so a link chosen in the
	 * popup or dialog becomes its own stack entry. Its prepare also overwrites the outer range
	 * field.
	 */
	private void insertHyperlinkWithUndo(@NotNull final CommonEventContextWithParts context, @NotNull final SmartHyperlink hyperlink) {
		context.getCommonModel().getCommandStack().executeCommand(new CommonCommand<CommonEventContextWithParts>() {
			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction<CommonEventContextWithParts> transaction) {
				CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
				if (selection instanceof SelectionInsideEditablePart) {
					SelectionInsideEditablePart selectionInEditablePart = (SelectionInsideEditablePart) selection;
					EditablePart part = selectionInEditablePart.getPart();
					transaction.partForChange(part);
					range = selectionInEditablePart.getRange();
					return true;
				}
				return true;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
				insertHyperlink(context, hyperlink);
			}
		});
	}

	/**
	 * Each call first removes everything inside the span, so choosing another link or render
	 * option replaces the previous link instead of adding to it. If the span has been removed from
	 * the document, the call does nothing. The selection moves to the range returned by insert,
	 * when there is one.
	 */
	private void insertHyperlink(@NotNull final CommonEventContextWithParts context, @NotNull final SmartHyperlink hyperlink) {
		context.getCommonModel().executeInContext().normal(new RunnableInContext<CommonEventContextWithParts>() {
			@Override
			public void run(@NotNull CommonEventContextWithParts context) {
				HtmlElement htmlNode = context.getElementById(elementId);
				if (htmlNode == null) {
					return;
				}
				StrictList<HtmlNode> childNodes = new StrictListImpl<>(htmlNode.getChildNodes());
				for (HtmlNode childNode : childNodes) {
					childNode.removeFromParent();
				}
				HtmlRange range = new HtmlRange(htmlNode, 0, htmlNode, 0);
				HtmlRange newRange = hyperlink.insert(range, context.getUiContext());
				if (newRange != null) {
					context.setHtmlRange(newRange);
				}
			}
		});
	}

	@NotNull
	private LinkPopup.LinkContext createLinkContext(@NotNull final LinkDialog linkDialog) {
		LinkPopup.LinkContext linkContext = new LinkPopup.LinkContext() {

			@Override
			@NotNull
			public String getUrl() {
				return url;
			}

			@Override
			@NotNull
			public JSUtil.Point getReferencePoint() {
				// A client area supplies its own anchor point; any other area uses the window's
				// client width and height, which is the bottom-right corner of the viewport.
				if (area instanceof ClientRichTextArea) {
					return ((ClientRichTextArea) area).getReferencePointForLinking();
				} else {
					return new JSUtil.Point(PasteLinkCommand.this.context.browserProxy().window().getClientWidth(),
							PasteLinkCommand.this.context.browserProxy().window().getClientHeight());
				}
			}

			@Override
			@Nullable
			public String getCurrentProjectId() {
				return currentProjectId;
			}

			@Override
			@NotNull
			public LinkDialog createLinkDialog() {
				return linkDialog;
			}
		};
		return linkContext;
	}
}
