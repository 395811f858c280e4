/*
 * Handles paste into the rich text editor: a read-only model only has the browser paste cancelled,
 * otherwise the shared clipboard helper drives a new Processor for the event. The processor turns
 * the paste down when the model is read-only, the selection is an IE control selection or
 * attachments cannot be modified, and hands image pastes to ImagePasteHandler. For other content,
 * processBefore saves scroll and undo state and moves the selection into a fresh clipboard
 * container, which is then filled by execCommand or by the helper's timer path. processAfter turns
 * the container into a link or into cleaned rich text inserted at the cursor, and dispose removes
 * the container and restores the cursor. clipboardContainer is assigned only in processBefore, so
 * every later step depends on it having succeeded.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.html.ClientHtmlText;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.actions.links.LinkDialog;
import com.cydevia.alm.shared.rt.actions.links.PasteLinkCommand;
import com.cydevia.alm.shared.rt.actions.links.RtePasteLinkCommand;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.actions.table.TableMenuItem;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.actions.RteInsertLinkAction;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.rte.events.RteEventHandler;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextPasteHandler extends RteEventHandler {

    @NotNull
    private final RichTextClipboardHandlerHelper helper;
    @NotNull
    private final SharedRichTextArea area;

    public RichTextPasteHandler(@NotNull RichTextEditor editor, @NotNull RichTextClipboardHandlerHelper helper,
            @NotNull SharedRichTextArea area) {
        super(editor);
        this.helper = helper;
        this.area = area;
    }

    @Override
    protected void handleImpl(@NotNull RteEvent event) {
        // Here the browser's default paste is cancelled as well, and the helper is never called
        // for a read-only model.
        if (editor.getModel().isReadOnly()) {
            event.getBasicEvent().preventDefault();
            return;
        }
        // A new Processor per event keeps container, scroll and cursor state from carrying over
        // between pastes.
        helper.handle(event.getBasicEvent(), event.getEventContext(), new Processor(event));
    }

    private final class Processor implements ClipboardEventProcessor {
        @NotNull
        private final RteEventContext eventContext;
        /**
         * Set by processBefore; processAfter, execCommand, tryExecuteManually and the image
         * callback use it without a null check.
         */
        private HtmlElement clipboardContainer;
        /**
         * Range returned by the insertion; dispose moves the selection there and leaves the
         * selection alone while this is null, as after a link paste.
         */
        private HtmlRange rangeForCursor;
        /**
         * Captured in processBefore before the selection moves into the container; processAfter
         * restores it.
         */
        private HtmlScrollState scrollState;
        private RteEvent event;
        /**
         * Built from the filled container in processAfter and handed to the paste context in
         * processContainerContentImpl.
         */
        private SourceOfPasteProvider sourceOfPasteProvider;
        
        public Processor(@NotNull RteEvent event) {
            this.event = event;
            this.eventContext = event.getEventContext();
        }

        @Override
        @NotNull
        public ClipboardEventType getType() {
            return ClipboardEventType.PASTE;
        }

        @Override
        public boolean process(@NotNull RichTextClipboardHandlerHelper.Helper helper) {
            GWT.log("Paste Processor process() start.");
            // Returning false here turns the paste down before any container exists or undo state
            // is recorded.
            if (editor.getModel().isReadOnly() || eventContext.isIEControlSelection()) {
                return false;
            }
            AttachmentsManager attMgr = editor.getPrimaryAttachmentsManager();
            // A null manager does not restrict the paste; only a manager that forbids attachment
            // changes rejects it.
            if (attMgr != null && !attMgr.canModifyAttachments()) {
                return false;
            }
            
            // process() tells whether the clipboard held an image; the callback later receives the
            // image markup as a string.
            boolean isImagePaste = new ImagePasteHandler(event.getBasicEvent(), 
                    event.getEventContext().getUiContext(), new ImagePasteHandler.ImagePasteCallback() {
                
                @Override
                @NotNull
                public Runnable holdTransaction() {
                    return eventContext.holdTransactionTillLater();
                }

                @Override
                public void onPaste(@NotNull String image) {
                    // The image markup goes through the same processAfter and dispose steps as
                    // pasted text.
                    clipboardContainer.setInnerHtml(image);
                    processAfter();
                    dispose();
                }
            
            }).process();
            
            if (isImagePaste) {
                // The container is created right away so that onPaste has a container to write the
                // image into.
                processBefore();
                return false;
            }
            
            if (eventContext.getUiContext().browserType().isIE()) {
                helper.processWithExecCommand();
            } else {
                helper.processWithTimer();
            }
            return true;
        }

        @Override
        public boolean processBefore() {
            GWT.log("Paste Processor processBefore() start.");
            scrollState = eventContext.getScrollState();
            // The editor value is synced to the model and the undo stack records it before
            // anything changes, so undoing the paste returns to the content as it was.
            editor.copyValueToModel();
            editor.getUndoStack().rememberState();
            HtmlElement newClipboardContainer = eventContext.createClipboardContainer();
            // With no container the setup fails with false and clipboardContainer keeps its old
            // value, null for a fresh processor.
            if (newClipboardContainer == null) {
                return false;
            }
            clipboardContainer = newClipboardContainer;

            // Pasted content lands where the selection is, so the selection moves into the
            // container; the cast then requires its child list to be an HtmlChildNodesImpl.
            eventContext.setSelectionToClipboardContainer();
            ((HtmlChildNodesImpl) clipboardContainer.getChildNodes()).resetAfterSetInnerHtml();
            return true;
        }

        @Override
        public void processAfter() {
            // Preprocessing runs first, and the source provider is built from the preprocessed
            // container before any link check or insertion reads it.
            CommonPasteEventProcessor.preProcess(eventContext.getUiContext(), clipboardContainer);
            sourceOfPasteProvider = SourceOfPasteProviderImpl.createForClipboardContainer(clipboardContainer);
            GWT.log("Paste after preProcess: " + clipboardContainer.getInnerHtml());
            eventContext.setScrollState(scrollState);
            // The text is read and data-keep-next is cleared before branching, so both the link
            // path and the rich text path see the same container.
            String text = getClipboardText();
            cleanKeepNextFromLast();
            // When the trimmed text alone is a hyperlink, it is pasted as a link instead of as the
            // container's markup.
            if (PasteLinkCommand.isHyperlink(text)) {
                final UiContext uiContext = editor.getUiContext();
                RPCCallback<CanBeInitializedOnServer> rpcCallback = new RPCCallback<CanBeInitializedOnServer>() {
                    @Override
                    public void callback(CanBeInitializedOnServer result) {
                        pasteLink(text);
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        showLinkDialog(uiContext, text);
                        return true;
                    }
                };
                // The callback is called right here with a null result, so pasteLink runs at once.
                rpcCallback.callback(null);
            } else {
                // Order matters: the selection is deleted, the cursor may move out of a table, the
                // container is converted, and only then are its children inserted.
                deleteSelected();
                moveCursorAfterTableIfPastingTable();
                processContainerContent();
                insertElementContentAtCursor(clipboardContainer);
            }
        }
        
        private void cleanKeepNextFromLast() {
            // Only the last top-level child is touched, and only if it is an element; with three
            // pasted paragraphs, the first two keep data-keep-next.
            if (clipboardContainer.getChildNodes().size() > 0) {
                HtmlNode lastChild = clipboardContainer.getLastChild();
                if (lastChild != null && lastChild.isElement()) {
                    lastChild.asElement().setAttribute("data-keep-next", null);
                }
            }
        }

        private void pasteLink(@NotNull String url) {
            // A null range from the command leaves the current selection as it is.
            HtmlRange range = new RtePasteLinkCommand(editor, eventContext, url).execute();
            if (range != null) {
                eventContext.setSelection(range);
            }
        }

        private void showLinkDialog(@NotNull UiContext context, @NotNull String url) {
            // The dialog opens without its close button and prefilled with the pasted text; insert
            // adds a link only for a non-null hyperlink.
            final LinkDialog linkDialog = new LinkDialog(context, context.currentProjectId(), false) {
                @Override
                protected boolean showXButton() {
                    return false;
                }
                
                @Override
                public void insert(@Nullable SmartHyperlink hyperlink) {
                    if (hyperlink != null) {
                        new RteInsertLinkAction(editor).insertSmartHyperlink(hyperlink);
                    }
                }
            };
            linkDialog.getUrlInput().setValue(url);
            linkDialog.show(editor.getUiProxy(context));
            // Focus goes to the URL input 500 ms after show, through a timeout scheduled on the
            // browser proxy.
            context.browserProxy().scheduleTimeout(500, new Runnable() {
                @Override
                public void run() {
                    linkDialog.getUrlInput().setFocus(true);
                }
            });
        }

        @NotNull
        private String getClipboardText() {
            // Trimming keeps surrounding whitespace or line breaks from spoiling the link check;
            // with no container the result is an empty string.
            return (clipboardContainer == null) ? "" : clipboardContainer.getInnerText().trim();
        }
        
        private void moveCursorAfterTableIfPastingTable() {
            // Nothing changes unless the current selection lies in a table.
            HtmlElement selectedTable = TableMenuItem.getSelectedTable(eventContext.getSelection());
            if (selectedTable == null) {
                return;
            }
            // findDescendant searches the whole container, so a table nested anywhere in the paste
            // puts the cursor after the selected table rather than inside it.
            if (clipboardContainer.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table)) != null) {
                eventContext.setSelection(HtmlRange.createAfterNode(selectedTable));
            }
        }

        private void deleteSelected() {
            HtmlRange range = eventContext.getSelection();
            // A collapsed range is kept; otherwise the selected content is deleted and the range
            // from deleteContents becomes the selection.
            if (!range.isCollapsed()) {
                range = range.execute().deleteContents();
            }
            eventContext.setSelection(range);
        }
        
        private void processContainerContent() {
            // The retry happens only on IE8 and only once; a JavaScriptException from the second
            // attempt propagates.
            if (eventContext.getUiContext().browserType().isIE8()) {
                /*
                 * If processing the content of clipboardContainer throws, rebuilding
                 * the node hierarchy and processing again is tried.
                 */
                try {
                    processContainerContentImpl();
                } catch (JavaScriptException e) {
                    fixIE8NodesHierarchy(clipboardContainer);
                    processContainerContentImpl();
                }
            } else {
                processContainerContentImpl();
            }
        }
        
        private void processContainerContentImpl() {
            // RPE block widgets are cleaned before the fragment is processed, so fragment
            // processing sees them in their outside-RPE form.
            cleanUpRpeBlockWidgets();
            RichTextPasteContext pasteContext = new RichTextPasteContext<>(eventContext, sourceOfPasteProvider);
            pasteContext.setCurrentObjectReference(editor.getCurrentObjectReference());
            // The fragment wraps the container's own children, so processForPasting changes the
            // container in place, and cleanUp runs only after it.
            RichTextFragment fragment = new RichTextFragment(new RichTextNodeFactory(clipboardContainer), new SimpleRichTextChildNodesProxy(clipboardContainer));
            fragment.processForPasting(pasteContext);
            fragment.cleanUp();
        }

        private void cleanUpRpeBlockWidgets() {
            // Only direct children are checked; a widget nested deeper is left as it is.
            for (HtmlNode node : clipboardContainer.getChildNodes()) {
                if (RpeWidgetPart.is(node)) {
                    new RpeWidgetElementDelegate(node.asElement(), false).clipboardProcessor()
                            .cleanUpBlockWidgetForPastingOutsideRpe();
                }
            }
        }
        
        private void insertElementContentAtCursor(@NotNull HtmlElement element) {
            // The selection is adjusted before insertion, and the returned range is kept for
            // dispose.
            adjustSelectionInWrappedText();
            rangeForCursor = HtmlUtils.insertNodesAtCursor(eventContext.getSelection(), element.getChildNodes());
        }

        private void adjustSelectionInWrappedText() {
            final HtmlRange selectionRange = eventContext.getSelection();
            final HtmlNode selectionContainer = selectionRange.getStart().getContainer();
            // Applies only on Chrome and only when the selection starts inside a text node.
            if (eventContext.getUiContext().browserType().isChrome() && selectionContainer instanceof ClientHtmlText) {
                final HtmlElement selectionParentElement = selectionContainer.getParent();
                if (selectionParentElement != null) {
                    ((ClientHtmlElement) selectionParentElement).resetChildNodes();
                    final HtmlNode originalSelectionContainer =
                            selectionParentElement.findDescendant(new ModelNodeSelector<HtmlNode>() {
                                @Override
                                public boolean matches(@NotNull HtmlNode node) {
                                    if (node instanceof ClientHtmlText) {
                                        /*
                                         * we have to compare text instead of objects, for after
                                         * setInnerHtml caused rebuild of nodes, but only if it has
                                         * identical text
                                         */
                                        if (((ClientHtmlText)node)
                                            .getText().equals(((ClientHtmlText) selectionContainer).getText())) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                    // Without a match the selection stays unchanged; a start at offset 2 in text
                    // "abc" becomes a collapsed range at offset 2 of the found "abc" node,
                    // dropping any old end point.
                    if (originalSelectionContainer != null) {
                        final int originalOffset = selectionRange.getStart().getOffset();
                        final HtmlRangePoint originalRangePoint = new HtmlRangePoint(originalSelectionContainer,
                                originalOffset);
                        final HtmlRange originalRange = new HtmlRange(originalRangePoint, originalRangePoint);
                        eventContext.setSelection(originalRange);
                    }
                }
            }
        }

        @Override
        public void dispose() {
            // The container is removed first, then the cursor goes to the inserted content if any,
            // and finally the editor value is copied into the model.
            eventContext.disposeClipboardContainer();
            if (rangeForCursor != null) {
                eventContext.setSelection(rangeForCursor);
            }
            editor.copyValueToModel();
        }

        @Override
        public boolean execCommand() {
            // The area's paste command result is returned unchanged; the container's HTML is
            // logged afterwards.
            boolean result = area.executeCommand().paste();
            GWT.log("After execute command paste: " + clipboardContainer.getInnerHtml());
            return result;
        }

        @Override
        public boolean tryExecuteManually(@Nullable String htmlToPaste) {
            // Writes the given HTML straight into the container and always reports success; null
            // is passed to setInnerHtml as is.
            clipboardContainer.setInnerHtml(htmlToPaste);
            return true;
        }

        @Override
        public void setFocusToArea() {
            area.setFocus(true);
        }
        
    }
    
    /**
     * Replaces each child of the container with an explicit clone, then resets the child list
     * wrapper because the DOM changed outside it.
     */
    public static void fixIE8NodesHierarchy(@NotNull HtmlElement clipboardContainer) {
        Element element = ((ClientHtmlElement) clipboardContainer).getElement();
        StrictListImpl<Node> clones = cloneAndRemoveChildNodes(element);
        for (Node clone : clones) {
            element.appendChild(clone);
        }
        ((HtmlChildNodesImpl) clipboardContainer.getChildNodes()).resetAfterOutsideModification();
    }
    
    @NotNull
    private static StrictListImpl<Node> cloneAndRemoveChildNodes(@NotNull Element element) {
        StrictListImpl<Node> clones = new StrictListImpl<Node>();
        // Each pass removes the first child, so the loop reads the first child again; children A,
        // B, C give clones A, B, C and leave the element empty.
        for (Node child = element.getFirstChild(); child != null; child = element.getFirstChild()) {
            clones.add(cloneDeepExplicitly(child));
            child.removeFromParent();
        }
        return clones;
    }
    
    @NotNull
    private static Node cloneDeepExplicitly(@NotNull Node node) {
        // Elements are copied node by node: a shallow clone, then recursive clones of the
        // original's children appended; other nodes, such as text, return the shallow clone.
        Node clone = node.cloneNode(false);
        if (Element.is(clone)) {
            Element element = Element.as(node);
            Element elementClone = Element.as(clone);
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                elementClone.appendChild(cloneDeepExplicitly(child));
            }
            return clone; 
        } else {
            return clone;
        }
    }
}
