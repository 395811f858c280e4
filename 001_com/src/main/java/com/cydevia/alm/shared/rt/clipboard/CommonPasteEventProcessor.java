/*
 * Runs one rich-text paste through several phases that share this object's fields. process() turns
 * away IE control selections and non-editable selections, routes image pastes to
 * ImagePasteHandler, and otherwise hands the work to the helper. processBefore() creates the
 * clipboard container and moves the selection into it, saving the old selection and scroll state,
 * so the browser pastes into the container. processAfter() cleans the container and then either
 * pastes a hyperlink or runs a hybrid command: its prepare step collects parts and registers undo,
 * and its execute step deletes the selection and inserts the content. dispose() removes the
 * container and restores the cursor.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.links.InsertLinkCommand;
import com.cydevia.alm.shared.rt.actions.links.LinkDialog;
import com.cydevia.alm.shared.rt.actions.links.PasteLinkCommand;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.actions.table.TableMenuItem;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionFactory;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.rt.selection.impl.RichTextSelectionBase;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideNormalPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the state of a single paste, from processBefore through dispose. Subclasses supply the
 * paste context and the simple insertion path, and may override the afterPaste, lowLevelCleaning
 * and redoSideEffects hooks.
 */
public abstract class CommonPasteEventProcessor<C extends CommonEventContextWithParts> implements ClipboardEventProcessor {

    @NotNull
    protected final AbstractEvent<C> event;
    @NotNull
    protected final C eventContext;
    @NotNull
    protected final SharedRichTextArea area;
    /**
     * Receives the pasted HTML and is created in processBefore; getClipboardText treats a null
     * container as empty text.
     */
    protected HtmlElement clipboardContainer;
    /**
     * The editable selection captured before the selection moves into the container;
     * deleteSelected replaces it with the selection that exists after deletion.
     */
    protected RichTextSelectionBase selection;
    protected HtmlScrollState scrollState;
    /**
     * Where dispose places the cursor; set by insertElementContentAtCursor and overridden by
     * extractListsAndTables, and a null value leaves the selection untouched.
     */
    protected HtmlRange rangeForCursor;
    /**
     * Null means prepare did not take the parts path, so execute uses processAfterSimple instead
     * of processAfterWithParts.
     */
    protected StrictListImpl<CommonRichTextPart> parts;
    /**
     * True only when exactly one paragraph, list or table part was collected and the paste was not
     * a table into a table; the content is then merged into the destination part instead of being
     * inserted as a sibling.
     */
    protected boolean onlyOnePartToPasteInside;
    /**
     * Created in the prepare step and read in execute for its message, so prepare must run before
     * execute.
     */
    protected CommonPartPasteContext<C> pasteContext;
    /**
     * Built from the cleaned container in processAfter and passed to createPasteContext.
     */
    private SourceOfPasteProvider sourceOfPasteProvider;

    protected CommonPasteEventProcessor(@NotNull AbstractEvent<C> event, @NotNull SharedRichTextArea area) {
        this.event = event;
        this.area = area;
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

        // Pasting is refused for an IE control selection and for a non-editable selection; in both
        // cases the helper is never invoked.
        if (this.eventContext.isIEControlSelection()) {
            return false;
        }

        CommonSelectionWithParts selection = this.eventContext.getSelection();
        if (!selection.isEditable()) {
            return false;
        }

        // For an image paste, the callback later fills the container with the image HTML and runs
        // processAfter and then dispose itself; holdTransaction lets the handler defer the event's
        // transaction until then.
        boolean isImagePaste = new ImagePasteHandler(event.getBasicEvent(), event.getEventContext().getUiContext(), new ImagePasteHandler.ImagePasteCallback() {

            @Override
            @NotNull
            public Runnable holdTransaction() {
                return CommonPasteEventProcessor.this.eventContext.holdTransactionTillLater();
            }

            @Override
            public void onPaste(@NotNull String image) {
                CommonPasteEventProcessor.this.clipboardContainer.setInnerHtml(image);
                CommonPasteEventProcessor.this.processAfter();
                CommonPasteEventProcessor.this.dispose();
            }
        }).process();
        // processBefore must create the container now so that it exists when onPaste writes into
        // it; returning false keeps the helper out of the image path.
        if (isImagePaste) {
            processBefore();
            return false;
        }

        // IE pastes through an exec command, while other browsers are handled by the helper's
        // timer-based path.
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
        // Without a container there is nowhere to paste, so the processor reports failure.
        final HtmlElement newClipboardContainer = this.eventContext.createClipboardContainer();
        if (newClipboardContainer == null) {
            return false;
        }
        this.clipboardContainer = newClipboardContainer;

        // Only a RichTextSelectionBase is stored for later use. The selection and scroll state are
        // captured before setSelectionToClipboardContainer moves the selection away.
        if (this.eventContext.getSelection() instanceof RichTextSelectionBase) {
            this.selection = (RichTextSelectionBase) this.eventContext.getSelection();
            this.scrollState = this.eventContext.getScrollState();
            this.eventContext.setSelectionToClipboardContainer(clipboardContainer);
            ((HtmlChildNodesImpl) clipboardContainer.getChildNodes()).resetAfterSetInnerHtml();
        } else {
            throw new IllegalStateException("Unexpected selection: " + this.eventContext.getSelection());
        }
        return true;
    }

    @Override
    public void processAfter() {
        // The scroll position saved in processBefore is restored before any processing of the
        // pasted content.
        this.eventContext.setScrollState(this.scrollState);
        preProcess(this.eventContext.getUiContext(), this.clipboardContainer);

        // The provider is built after preProcess, so it sees the container without unknown nodes
        // or a nested container.
        this.sourceOfPasteProvider = SourceOfPasteProviderImpl.createForClipboardContainer(clipboardContainer);

        GWT.log("Paste after preProcess: " + clipboardContainer.getInnerHtml());

        // The trimmed inner text is the URL candidate; link handling is used only if the selection
        // start also allows inserting a link.
        String text = getClipboardText();
        if (PasteLinkCommand.isHyperlink(text) && isAppropriateSelectionForLinkPasting()) {
            final UiContext uiContext = this.eventContext.getUiContext();

            // The callback is invoked directly with null, so the link is pasted synchronously
            // through PasteLinkCommand; handleError would instead open the link dialog prefilled
            // with the text.
            RPCCallback<CanBeInitializedOnServer> rpcCallback = new RPCCallback<CanBeInitializedOnServer>() {

                @Override
                public void callback(CanBeInitializedOnServer result) {
                    pasteLink(uiContext, text);
                }

                @Override
                public boolean handleError(Throwable caught) {
                    showLinkDialog(uiContext, text);
                    return true;
                }
            };

            rpcCallback.callback(null);
        } else {

            // Prepare collects parts and registers undo, and execute deletes and inserts. Undo and
            // redo additionally move a module rendering layout in and out of the layout field.
            CommonHybridCommand command = new CommonHybridCommand() {
                @Nullable
                private JSModuleRenderingLayout layout;

                @Override
                public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                    prepareForProcessAfter(transaction);
                    return true;
                }

                @Override
                public void execute(@NotNull CommonCommandTransaction transaction) {
                    executeProcessAfter(transaction);
                }

                @Override
                public void undo(@NotNull CommonEventContextWithParts context) {
                    removeLayout(context);
                }

                @Override
                public void redo(@NotNull CommonEventContextWithParts context) {
                    redoSideEffects(context);
                    addLayout(context);
                }

                // Re-adds the layout saved by removeLayout and then clears the field, so a second
                // redo adds nothing. The field is only non-null after removeLayout has seen a
                // DleEventContext, which makes the cast hold.
                private void addLayout(CommonEventContextWithParts context) {
                    if (layout != null) {
                        ((DleEventContext) context).getModel().getLayoutsModel().getLayoutsEditorProvider().addLayout(ObjectUtils.notNull(layout));
                        layout = null;
                    }
                }

                // Only DLE contexts whose layouts model has unsaved changes give up their last
                // layout; it is kept so redo can restore it.
                private void removeLayout(CommonEventContextWithParts context) {
                    if (context instanceof DleEventContext) {
                        if (((DleEventContext) context).getModel().getLayoutsModel().areThereChangesForSave()) {
                            layout = ((DleEventContext) context).getModel().getLayoutsModel().getLayoutsEditorProvider().removeLastLayout();
                        }
                    }
                }

            };
            this.eventContext.getCommonModel().getCommandStack().executeHybridCommand(command);
        }
    }

    /**
     * Runs PasteLinkCommand for the URL in the current project on the command stack, so the link
     * paste can be undone like other commands.
     */
    private void pasteLink(@NotNull UiContext uiContext, @NotNull String url) {
        String currentProjectId = this.eventContext.getCommonModel().getCurrentProjectId();
        CommonCommand command = new PasteLinkCommand(uiContext, area, currentProjectId, url);
        this.eventContext.getCommonModel().getCommandStack().executeCommand(command);
    }

    /**
     * The dialog has no close button and starts with the URL filled in. A link is inserted only if
     * the user's confirmation yields a non-null hyperlink.
     */
    private void showLinkDialog(@NotNull UiContext context, @NotNull String url) {
        LinkDialog linkDialog = new LinkDialog(context, context.currentProjectId(), false) {
            @Override
            protected boolean showXButton() {
                return false;
            }

            @Override
            public void insert(@Nullable SmartHyperlink hyperlink) {
                if (hyperlink != null) {
                    CommonPasteEventProcessor.this.eventContext.getCommonModel().getCommandStack()
                            .executeCommand(new InsertLinkCommand(hyperlink));
                }
            }
        };
        linkDialog.getUrlInput().setValue(url);
        linkDialog.show(this.eventContext.getCommonModel().getUiProxy(context));
        linkDialog.getUrlInput().setFocusLater();
    }

    /**
     * Hook run on redo before the layout is re-added; empty by default.
     */
    protected void redoSideEffects(@NotNull CommonEventContextWithParts context) {
    }

    /**
     * Link pasting requires the selection to be inside an editable part. The insertLink formatter
     * is checked for a collapsed range at the selection start, so only the start position decides.
     */
    private boolean isAppropriateSelectionForLinkPasting() {
        if (!(selection instanceof SelectionInsideEditablePart)) {
            return false;
        }

        CommonSelectionWithParts startSelection =
                new RichTextSelectionFactory().createFor(selection.getRange().getStart().toRange(), null, eventContext.getParts(), false);
        return startSelection.getFormatterFactory().insertLink(eventContext).isEnabled();
    }

    @NotNull
    private String getClipboardText() {
        // Trimming keeps surrounding whitespace from defeating the hyperlink check.
        return clipboardContainer == null ? "" : clipboardContainer.getInnerText().trim();
    }

    /**
     * The selection is deleted first, so both insertion paths start from a collapsed cursor. A
     * message left by the paste context is shown through an alert scheduled for later.
     */
    private void executeProcessAfter(@NotNull CommonCommandTransaction transaction) {
        deleteSelected(transaction);

        if (parts != null) {
            processAfterWithParts(transaction);
        } else {
            processAfterSimple(transaction);
        }

        String message = pasteContext.getMessage();
        if (message != null) {
            transaction.getEventContext().getUiContext().browserProxy().alertLater(message);
        }
    }

    /**
     * The paste context is created first because collecting and cleaning parts reads it. The parts
     * path is taken when the container has part elements at top level, or when it holds a table
     * and the cursor is in a table.
     */
    private void prepareForProcessAfter(@NotNull CommonPrepareCommandTransaction transaction) {

        detectIfFromSameDocument();

        GWT.log("Paste prepareForProcessAfter() start: " + clipboardContainer.getInnerHtml());
        boolean containsParts = containsParts();
        boolean containsTable = clipboardContainer.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table)) != null;
        boolean pastingToTable = TableMenuItem.getSelectedTable(selection.getRange()) != null;
        // Because && binds tighter than ||, this reads containsParts || (containsTable &&
        // pastingToTable): a table pasted outside a table takes the simple path unless other part
        // elements are present.
        if (containsParts || containsTable && pastingToTable) {
            processAndCollectParts();
            //drop the keep-next flag from the last pasted part
            cleanKeepNextFromLast();
            GWT.log("Paste parts: " + parts);
            // With zero or several parts the flag stays false. Example: one ParagraphPart pasted
            // into text gives true and merges; one TablePart pasted into a table gives false and
            // is inserted as a separate part.
            if (parts.size() == 1) {
                CommonRichTextPart part = parts.get(0);
                if (containsTable && pastingToTable) {
                    onlyOnePartToPasteInside = false;
                } else {
                    onlyOnePartToPasteInside = part instanceof ParagraphPart
                            || part instanceof ListPart
                            || part instanceof TablePart;
                }
            }

            GWT.log("Paste onlyOnePartToPasteInside: " + onlyOnePartToPasteInside);
        }

        // Undo registration depends on parts and onlyOnePartToPasteInside, so it must come after
        // both are computed.
        notifyUndoStack(transaction);

    }

    /**
     * Sets data-keep-next to null on the last collected part; an empty list is skipped.
     */
    private void cleanKeepNextFromLast() {
        if (parts.size() > 0) {
            parts.get(parts.size() - 1).getElement().setAttribute("data-keep-next", null);
        }
    }

    @Override
    public void dispose() {
        GWT.log("Paste dispose() start,  rangeForCursor: " + rangeForCursor);
        // The container is removed in every case; the cursor moves only if an insertion step
        // recorded a range.
        this.eventContext.disposeClipboardContainer();

        if (rangeForCursor != null) {
            this.eventContext.setHtmlRange(rangeForCursor);
        }
    }

    @Override
    public boolean execCommand() {
        // Pastes through the area's command executor, which targets the selection that
        // processBefore placed inside the container.
        boolean result = this.area.executeCommand().paste();
        GWT.log("After execute command paste: " + clipboardContainer.getInnerHtml());
        return result;
    }

    @Override
    public boolean tryExecuteManually(@Nullable String htmlToPaste) {
        // Fallback that writes the given HTML straight into the container; it reports success
        // whatever the input.
        clipboardContainer.setInnerHtml(htmlToPaste);
        return true;
    }

    @Override
    public void setFocusToArea() {
        this.area.setFocus(true);
    }

    /**
     * The destination is the part containing the selection start and must be editable. The steps
     * run in a fixed order: insert, run the afterPaste hook, apply the Chrome fix at the new
     * cursor, then extract lists and tables, which may move rangeForCursor again.
     */
    protected void insertElementContentAtCursor(@NotNull CommonCommandTransaction transaction, @NotNull HtmlElement element) {
        HtmlRange selectionRange = this.selection.getRange();
        CommonRichTextPart destinationPart = this.eventContext.getParts().getPartFor(selectionRange.getStart().getContainer());
        if (destinationPart instanceof EditablePart) {
            rangeForCursor = ((EditablePart) destinationPart)
                    .insertElementContentAtCursor(eventContext.getUiContext(), this.selection.getRange(), element);
            afterPaste(destinationPart);
            chromePasteFix(destinationPart);
            extractListsAndTables(transaction);
        } else {
            throw new IllegalStateException("There is no destination part for selection.");
        }
    }

    /**
     * The selector never matches, so findDescendant visits the whole tree while collecting nodes
     * that are neither text nor element, plus style elements. These are removed only after the
     * walk, so the tree is not changed while it is being traversed.
     */
    protected static void cleanUnknownNodes(@NotNull final HtmlElement clipboardContainer) {
        final StrictListImpl<HtmlNode> notTextOrElementNodes = new StrictListImpl<HtmlNode>();
        clipboardContainer.findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if ((!node.isText() && !node.isElement()) || node.is().style()) {
                    notTextOrElementNodes.add(node);
                }

                return false;
            }
        });

        for (HtmlNode htmlNode : notTextOrElementNodes) {
            htmlNode.removeFromParent();
        }
    }

    /**
     * The container itself is excluded from matching, so only a nested div carrying the same id is
     * unwrapped and replaced by its children.
     */
    protected static void workaroundWorkingContainerInside(@NotNull final HtmlElement clipboardContainer) {
        //Fix FF working container paste.
        HtmlNode doubledContainer = clipboardContainer.findDescendant(new HtmlNodeSelectorTagAndId(HtmlTag.div,
                "cydevia-dle-clipboard-container") {

            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if (clipboardContainer == node) {
                    return false;
                } else {
                    return super.matches(node);
                }
            }
        });
        if (doubledContainer != null) {
            HtmlUtils.replaceByContent(doubledContainer.asElement());
        }
    }

    /**
     * On IE8, a JavaScriptException causes the node hierarchy to be repaired and the cleanup to be
     * retried once; a second failure propagates.
     */
    protected void cleanUpClipboardContainerSimple() {
        if (this.eventContext.getUiContext().browserType().isIE8()) {
            try {
                cleanUpClipboardContainerSimpleImpl();
            } catch (JavaScriptException e) {
                RichTextPasteHandler.fixIE8NodesHierarchy(clipboardContainer);
                cleanUpClipboardContainerSimpleImpl();
            }
        } else {
            cleanUpClipboardContainerSimpleImpl();
        }
    }

    /**
     * Wraps the container's children in a RichTextFragment, processes them with the paste context
     * and then cleans them, so pasteContext must already exist.
     */
    private void cleanUpClipboardContainerSimpleImpl() {
        RichTextFragment fragment = new RichTextFragment(new RichTextNodeFactory(this.clipboardContainer),
                new SimpleRichTextChildNodesProxy(this.clipboardContainer));
        fragment.processForPasting(this.pasteContext);
        fragment.cleanUp();
    }

    //in Chrome, inserts a temporary div at the cursor and removes it shortly afterwards
    protected void chromePasteFix(@NotNull CommonRichTextPart destinationPart) {
        UiContext context = this.pasteContext.getEventContext().getUiContext();
        // Skipped when no cursor range was recorded, and for elements that are not client DOM
        // elements; the div is removed by a timeout of one millisecond.
        if (context.browserType().isChrome() && rangeForCursor != null) {
            HtmlElement element = destinationPart.getElement();
            final HtmlElement div = element.createNewElement().div();
            if (div instanceof ClientHtmlElement) {
                rangeForCursor.execute().insertNode(div);
                final Element gwtDiv = ((ClientHtmlElement) div).getElement();
                context.browserProxy().scheduleTimeout(1, new Runnable() {
                    @Override
                    public void run() {
                        gwtDiv.removeFromParent();
                    }
                });
            }
        }
    }

    /**
     * Only applies when pasting inside a paragraph part. Any lists or tables that are invalid
     * inside a paragraph become separate parts, each receives afterPaste, and the cursor moves to
     * the end of the last one's content.
     */
    protected void extractListsAndTables(@NotNull CommonCommandTransaction transaction) {
        if (this.selection instanceof SelectionInsideNormalPart) {
            NormalPart part = ((SelectionInsideNormalPart) this.selection).getPart();
            if (part instanceof ParagraphPart) {
                StrictList<? extends CommonRichTextPart> extractedParts = transaction.getEventContext()
                        .getParts().extractInvalidParagraphChildren(
                                (ParagraphPart) part,
                                transaction);

                if (!extractedParts.isEmpty()) {
                    for (CommonRichTextPart extractedPart : extractedParts) {
                        afterPaste(extractedPart);
                    }

                    // Selecting the node contents, shrinking to content and collapsing with false
                    // puts the cursor at the end of the last extracted part.
                    this.rangeForCursor = HtmlRange.createForNodeContents(extractedParts.getLast().getElement())
                            .shrinkBoundariesToContent(true, false).collapse(false);
                }
            }
        }
    }

    /**
     * A selection of whole parts goes to the cut/paste undo handler. Inside an editable part, that
     * part is marked changed unless the paste is a bare cursor with several separate parts, which
     * insertParts records through partCreated instead.
     */
    protected void notifyUndoStack(@NotNull CommonPrepareCommandTransaction transaction) {
        if (this.selection instanceof SelectionOfParts) {
            new CommonCutPasteUndoHandler(transaction).notifyUndoStackForParts((SelectionOfParts) selection);
        } else if (this.selection instanceof SelectionInsideEditablePart) {
            if (!this.selection.isOnlyCursor() || this.parts == null || this.onlyOnePartToPasteInside) {
                transaction.partForChange(((SelectionInsideEditablePart) this.selection).getPart());
            }
        } else {
            throw new IllegalStateException("Unexpected selection: " + this.selection);
        }
    }

    /**
     * Only the container's direct children are checked, so a part element nested inside another
     * element does not count.
     */
    private boolean containsParts() {
        for (HtmlNode node : this.clipboardContainer.getChildNodes()) {
            if (isPartElement(node)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static so it can run on any container: it strips unknown nodes and, on Firefox, unwraps a
     * nested clipboard container.
     */
    public static void preProcess(@NotNull UiContext context, @NotNull HtmlElement clipboardContainer) {
        cleanUnknownNodes(clipboardContainer);

        if (context.browserType().isFF()) {
            workaroundWorkingContainerInside(clipboardContainer);
        }
        GWT.log("Paste after workaroundWorkingContainerInside: " + clipboardContainer.getInnerHtml());

    }

    /**
     * Only assigns pasteContext; how the source is judged is left to the subclass's
     * createPasteContext.
     */
    private void detectIfFromSameDocument() {
        pasteContext = createPasteContext(sourceOfPasteProvider);
    }

    @NotNull
    protected abstract CommonPartPasteContext<C> createPasteContext(@NotNull SourceOfPasteProvider source);

    protected abstract void processAfterSimple(@NotNull CommonCommandTransaction transaction);

    /**
     * An empty parts list inserts nothing, though deleteSelected has already run. For a single
     * merged part, a caption paragraph goes the simple way, another paragraph inserts its own
     * element's content, and a list or table inserts the whole container's content.
     */
    private void processAfterWithParts(@NotNull CommonCommandTransaction transaction) {
        if (this.parts.isEmpty()) {
            return;
        }

        if (onlyOnePartToPasteInside) {
            CommonRichTextPart part = this.parts.get(0);
            if (part instanceof ParagraphPart) {
                if (RichTextCaptionParagraph.is(part.getElement())) {
                    processAfterSimple(transaction);
                } else {
                    insertElementContentAtCursor(transaction, part.getElement());
                }
            } else {
                insertElementContentAtCursor(transaction, this.clipboardContainer);
            }
        } else {
            if (this.selection instanceof SelectionInsideEditablePart) {
                insertParts(this.parts, ((SelectionInsideEditablePart) this.selection).getPart(), transaction);
            } else {
                throw new IllegalStateException("Unexpected selection in processAfterWithParts: " + this.selection);
            }
        }
    }

    /**
     * The insertion index is computed once and advanced as parts are added, keeping them in
     * clipboard order. A paragraph advances it by its extracted-part count plus one. Example:
     * index 4 and a paragraph yielding 2 extracted parts leave the next part at index 7.
     */
    protected void insertParts(@NotNull StrictListImpl<CommonRichTextPart> parts, @NotNull EditablePart referencePart,
            @NotNull CommonCommandTransaction transaction) {
        StrictList<HtmlNode> parentChildNodes = ObjectUtils.notNull(referencePart.getElement().getParent()).getChildNodes();
        int index = getInsertionIndex(referencePart, parentChildNodes);

        for (CommonRichTextPart part : parts) {
            parentChildNodes.add(index, part.getElement());

            if (part instanceof ParagraphPart) {
                StrictList<CommonRichTextPart> extractedParts = transaction.getEventContext()
                        .getParts().extractInvalidParagraphChildren(
                                (ParagraphPart) part,
                                transaction);
                for (CommonRichTextPart extractedPart : extractedParts) {
                    afterPaste(extractedPart);
                }

                int count = extractedParts.size();
                index += count;
            }

            transaction.partCreated(part);
            afterPaste(part);
            index++;
        }

        // An editable last part takes the cursor at its end; otherwise the context picks the next
        // suitable place after that part.
        CommonRichTextPart lastPart = parts.getLast();
        if (lastPart instanceof EditablePart) {
            ((EditablePart) lastPart).getSelectionHelper().moveCursor(this.eventContext).toEnd();
        } else {
            this.eventContext.setCursorOnNextAppropriatePlace(transaction, null, lastPart);
        }
    }

    /**
     * Hook called for every part that is inserted or extracted; empty by default.
     */
    protected void afterPaste(@NotNull CommonRichTextPart part) {
    }

    /**
     * The new parts go before the reference part when the cursor is at its start, and after it
     * otherwise. Example: a reference part at index 2 with the cursor mid-text gives 3.
     */
    private int getInsertionIndex(@NotNull EditablePart referencePart, @NotNull StrictList<HtmlNode> parentChildNodes) {
        int index = parentChildNodes.indexOf(referencePart.getElement());
        if (!referencePart.getSelectionHelper().isCursor(this.eventContext).atStart()) {
            index += 1;
        }
        return index;
    }

    /**
     * If the IE8 retry runs, the paste context and the context's parts are reset first, so nothing
     * from the failed attempt remains before collection runs again.
     */
    protected void processAndCollectParts() {
        if (this.eventContext.getUiContext().browserType().isIE8()) {
            try {
                processAndCollectPartsImpl();
            } catch (JavaScriptException e) {
                RichTextPasteHandler.fixIE8NodesHierarchy(clipboardContainer);
                pasteContext.reset();
                eventContext.getParts().reset();
                processAndCollectPartsImpl();
            }
        } else {
            processAndCollectPartsImpl();
        }
    }

    /**
     * The lowLevelCleaning hook runs before the visit. Only parts whose processForPasting returns
     * true are cleaned, kept and reported to the paste context; the visitor returns true, so every
     * part is visited.
     */
    protected void processAndCollectPartsImpl() {
        GWT.log("Paste processAndCollectParts, child count: " + this.clipboardContainer.getChildCount()
                + " outerHtml: " + clipboardContainer.getInnerHtml());

        lowLevelCleaning();

        this.parts = new StrictListImpl<CommonRichTextPart>();
        this.eventContext.visitPartsInClipboardTemporaryContainer(new PartVisitor<CommonRichTextPart>() {
            @Override
            public boolean visit(@NotNull CommonRichTextPart part) {
                GWT.log("Paste processAndCollectParts, visit part: " + part + " html: " + part.getElement().getInnerHtml());
                if (part.processForPasting(CommonPasteEventProcessor.this.pasteContext)) {
                    part.cleanUp();
                    CommonPasteEventProcessor.this.parts.add(part);
                    CommonPasteEventProcessor.this.pasteContext.partWillBeAdded(part);
                }
                return true;
            }
        });
    }

    protected void lowLevelCleaning() {
    }

    /**
     * A non-collapsed range is deleted with table-aware rules and the selection is then re-read.
     * If it is not inside an editable part, an empty selection gets a new paragraph appended to
     * the column, and a read-only part gets a paragraph created before it. The cursor moves to
     * that paragraph's start; anything else ends in IllegalStateException.
     */
    private void deleteSelected(@NotNull final CommonCommandTransaction transaction) {
        HtmlRange range = selection.getRange();
        if (!range.isCollapsed()) {
            range = CellUtils.deleteWithRespectToTable(range);
        }

        this.eventContext.setHtmlRange(range);
        CommonSelectionWithParts selectionAfterDelete = this.eventContext.getSelection();
        if (selectionAfterDelete instanceof SelectionInsideEditablePart) {
            this.selection = (RichTextSelectionBase) selectionAfterDelete;
        } else {
            ParagraphPart part = null;
            if (selectionAfterDelete instanceof EmptySelection) {
                HtmlNode regionContainer = this.eventContext.getParts().getColumn(range.getStart().getContainer());
                if (regionContainer != null) {
                    HtmlElement p = regionContainer.createNewElement().p();
                    regionContainer.asElement().appendChild(p);
                    part = (ParagraphPart) this.eventContext.getParts().getPartFor(p);
                }
            } else if (selectionAfterDelete instanceof SelectionInsideReadOnlyPart) {
                SelectionInsideReadOnlyPart partSelection = (SelectionInsideReadOnlyPart) selectionAfterDelete;
                part = this.eventContext.getParts().createBefore(partSelection.getPart()).paragraph();
            }

            if (part != null) {
                transaction.partCreated(part);
                part.getSelectionHelper().moveCursor(this.eventContext).toStart();
                selectionAfterDelete = this.eventContext.getSelection();
            }

            this.selection = (RichTextSelectionBase) selectionAfterDelete;
            if (!(selectionAfterDelete instanceof SelectionInsideEditablePart)) {
                throw new IllegalStateException("Unexpected selection after delete: " + selectionAfterDelete);
            }
        }
    }

    /**
     * Decides which top-level clipboard nodes count as whole parts. A div qualifies as an RPE
     * widget, by a valid work item or heading id, or by one of the listed id prefixes, and a div
     * with a blank id never does. Paragraphs, tables, DLE or RPE headings and xl elements with a
     * non-blank id also qualify.
     */
    protected boolean isPartElement(@NotNull HtmlNode node) {
        if (!node.isElement()) {
            return false;
        }
        if (node.is().div()) {
            if (RpeWidgetPart.is(node)) {
                return true;
            }

            String id = node.getId();
            if (StringUtils.isEmptyTrimmed(id)) {
                return false;
            }

            boolean validWorkItemOrHeading = DocumentWorkItemElementIdHandler.isValid(id);
            if (validWorkItemOrHeading) {
                return true;
            }

            if (!id.startsWith("cydevia_editor_html_block")
                    && !id.startsWith("cydevia_wiki macro name=toc")
                    && !id.startsWith("cydevia_wiki macro name=page_break")
                    && !id.startsWith("cydevia_wiki macro name=tof")) {
                return false;
            }

            // Here && binds tighter than ||, so an id is required only for xl; a p or table
            // qualifies regardless of its id.
            return true;
        } else if (node.is().p() || node.is().xl() && !StringUtils.isEmptyTrimmed(node.getId()) || node.is().table()
                || HeadingPart.isDleHeading(node) || HeadingPart.isRpeHeading(node)) {
            return true;
        }

        return false;
    }

}
