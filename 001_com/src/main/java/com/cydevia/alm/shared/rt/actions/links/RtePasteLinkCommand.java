/*
 * Pastes a URL into a RichTextEditor in the same way as PasteLinkCommand. It deletes a
 * non-collapsed selection, inserts an empty span with a unique id, opens a link popup and asks the
 * server to parse the URL. The parse result, the dialog's insert and render-option changes each
 * clear that span and insert the hyperlink through editor.executeInContext, with no separate
 * undoable command. The open popup is kept in PasteLinkCommand's static field, so a paste through
 * either command closes the popup from the other.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtePasteLinkCommand implements RteCommand {

	@NotNull
	private final UiContext context;
	@NotNull
	private final RteEventContext eventContext;
	@NotNull
	private final RichTextEditor editor;
	/**
	 * Taken from the editor and handed to the popup.
	 */
	private final SharedRichTextArea area;
	@Nullable
	private final String currentProjectId;
	@NotNull
	private final String url;
	@NotNull
	private final String elementId;

	public RtePasteLinkCommand(@NotNull RichTextEditor editor, @NotNull RteEventContext eventContext, @NotNull String url) {
		this.context = editor.getUiContext();
		this.editor = editor;
		this.eventContext = eventContext;
		this.area = editor.getArea();
		this.currentProjectId = editor.getCurrentProjectId();
		this.url = url;
		this.elementId = generateElementId();
	}

	@NotNull
	private String generateElementId() {
		// Uses PasteLinkCommand's counter, so ids stay distinct from those the other command
		// makes.
		return new StringBuilder("pastedLink_").append(PasteLinkCommand.counter++).toString();
	}

	@Override
	@Nullable
	public HtmlRange execute() {
		HtmlRange range = eventContext.getSelection();
		// Removes the selected content before the span goes in; a collapsed selection is used as
		// it is.
		if (!range.isCollapsed()) {
			range = range.execute().deleteContents();
		}
		HtmlElement spanContainer = range.getStart().getContainer().createNewElement().span();
		spanContainer.setId(elementId);
		range.execute().insertNode(spanContainer);
		insertHyperlink();
		// Returns the range where the span was inserted; the hyperlink itself arrives later,
		// asynchronously.
		return range;
	}

	private void insertHyperlink() {
		final LinkPopup linkPopup = createAndShowLinkPopup();
		// Sends the URL and current project id for parsing; the popup's progress panel reflects
		// the pending call.
		context.service().universalService().initialize(new LinkParserRequest(url, currentProjectId),
				new RPCWidgetCallback<LinkParserRequest>(null, linkPopup.getProgressPanel(), false) {
					@Override
					public void callback(LinkParserRequest result) {
						RtePasteLinkCommand.this.insertHyperlink(result.hyperlink);
					}
				});
	}

	/**
	 * Does nothing if the span is gone. Otherwise it empties the span, so later calls replace the
	 * link, and moves the selection to the range returned by insert when there is one.
	 */
	private void insertHyperlink(@NotNull final SmartHyperlink hyperlink) {
		editor.executeInContext(new RunnableInContext<RteEventContext>() {
			@Override
			public void run(@NotNull RteEventContext context) {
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
					context.setSelection(newRange);
				}
			}
		});
	}

	@NotNull
	private LinkPopup createAndShowLinkPopup() {
		// Unlike PasteLinkCommand, the dialog is given the editor. A null hyperlink is ignored.
		final LinkDialog linkDialog = new LinkDialog(context, currentProjectId, true, editor) {

			@Override
			public void insert(@Nullable SmartHyperlink hyperlink) {
				if (hyperlink != null) {
					RtePasteLinkCommand.this.insertHyperlink(hyperlink);
				}
			}
		};
		LinkPopup linkPopup = new LinkPopup(context, createLinkContext(linkDialog), area) {

			@Override
			public void handleRenderOptionChanged(@NotNull SmartHyperlink hyperlink) {
				super.handleRenderOptionChanged(hyperlink);
				// Re-inserts the link so the span shows the newly chosen rendering.
				RtePasteLinkCommand.this.insertHyperlink(hyperlink);
			}

			@Override
			void hide() {
				// Clears the shared field so a later closePopup does not hide this popup again.
				PasteLinkCommand.previousLinkPopup = null;
				super.hide();
			}

		};
		// Closes any popup still open from an earlier paste, by either command, before this one is
		// recorded.
		closePopup();
		PasteLinkCommand.previousLinkPopup = linkPopup;
		return linkPopup;
	}

	/**
	 * Acts on the same shared field as PasteLinkCommand.closePopup.
	 */
	public static void closePopup() {
		if (PasteLinkCommand.previousLinkPopup != null) {
			PasteLinkCommand.previousLinkPopup.hide();
			PasteLinkCommand.previousLinkPopup = null;
		}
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
				// The anchor is always the window's client width and height, the bottom-right
				// corner of the viewport.
				return new JSUtil.Point(context.browserProxy().window().getClientWidth(), context.browserProxy().window().getClientHeight());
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
